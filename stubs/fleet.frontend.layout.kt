// Stand-in for the host's windows and dialogs.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import noria.NoriaContext
import noria.ui.components.DialogFocusPolicy

enum class CloseOn { CANCEL }

class DialogKey<E>(val render: NoriaContext.(E) -> Unit)

class Dialog(val entity: Entity, val closeOnCancel: Boolean, val modal: Boolean, val render: NoriaContext.() -> Unit) {
  val ui = NoriaContext()
}

val dialogs = ArrayList<Dialog>()

fun lastFocusedWindow() = 1L

fun layout(window: Long) = window

fun <E : Entity> showDialog(layout: Long, key: DialogKey<E>, entity: E, closeOn: Set<CloseOn>, focusPolicy: DialogFocusPolicy) {
  dialogs += Dialog(entity, CloseOn.CANCEL in closeOn, focusPolicy == DialogFocusPolicy.MODAL) { key.render(this, entity) }
}
