/*
 * Two sign-in screens. The first shows a prompt and a button that runs the account service's login
 * in a saga on the current plug-in scope. The add-account dialog keeps the typed server and the
 * last error in UI state. It runs an interactive login for that server in the last focused window,
 * then deletes its own entity to close, or shows the exception's message.
 */
package fleet.plugins.space.view

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.TextField
import fleet.compose.theme.components.UiText
import fleet.frontend.LocalPluginScope
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.lastFocusedWindow
import fleet.kernel.change
import fleet.kernel.plugins.getApi
import fleet.kernel.saga
import fleet.plugins.space.SpaceAPI
import noria.state
import noria.windowManagement.api.WindowManager

fun signInToSpaceView() {
  val scope = LocalPluginScope.current
  UiText("Sign in to a CodeCanvas server to open its workspaces")
  Button("Sign In") {
    scope.saga { (getApi(SpaceAPI) as SpaceAPI).accountService.login() }
  }
}

/** The add-account dialog shows while this entity lives. */
data class AddAccountDialog(override val eid: EID) : Entity {
  /**
   * The companion is the entity type; its constructor reference builds an AddAccountDialog from an
   * EID.
   */
  companion object : EntityType<AddAccountDialog>(AddAccountDialog::class, ::AddAccountDialog)
}

val addAccountDialogKey = DialogKey<AddAccountDialog> { dialog ->
  val scope = LocalPluginScope.current
  val server = state { "" }
  val error = state<String?> { null }
  UiText("Add a CodeCanvas account")
  TextField("Server", server)
  error.read()?.let { UiText(it) }
  Button("Log In") {
    scope.saga {
      try {
        (getApi(SpaceAPI) as SpaceAPI).accountService.loginInteractive(WindowManager, server.read(), lastFocusedWindow())
        // Reached only if the login returned normally, so a failed login leaves the dialog open
        // for another try.
        change { delete(dialog) }
      }
      catch (e: Exception) {
        // Replaces any earlier error; if the exception has no message the error line shows
        // nothing, because the ?.let above skips null.
        error.update { e.message }
      }
    }
  }
}
