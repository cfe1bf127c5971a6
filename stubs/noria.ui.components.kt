// Stand-in for the host's UI components: a popup shows what its content records.
package noria.ui.components

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.ButtonStyle
import noria.Item
import noria.emit
import noria.record

enum class DialogFocusPolicy { MODAL }

var popup = listOf<Item>()

fun iconPopupButton(iconPath: String, style: ButtonStyle? = null, modifier: Modifier = Modifier, content: () -> Unit) =
  emit(Item(iconPath) { popup = record(content) })
