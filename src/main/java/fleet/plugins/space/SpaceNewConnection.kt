/*
 * Shows the panel for picking or creating a remote workspace for a new connection, or a sign-in
 * view when no account is available. The entry point reads the current account once and creates a
 * boolean state cell. It passes that cell to both the header and the body. The header's add and
 * close buttons flip the cell, which switches the body between the creation form and the workspace
 * list. Only the list receives the success callback. The header's overflow menu logs the account
 * out in a saga on the plugin scope.
 */
package fleet.plugins.space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.smallPrimaryButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.getApi
import fleet.kernel.saga
import fleet.plugins.space.view.CreateWorkspaceView
import fleet.plugins.space.view.SpaceWorkspaceListView
import fleet.plugins.space.view.signInToSpaceView
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.state
import noria.ui.components.iconPopupButton

/**
 * The success callback is forwarded only to the workspace list, so the creation form never calls
 * it directly.
 */
fun NoriaContext.SpaceNewConnection(modifier: Modifier, success: (ClosureContext, String, SpaceHostParams) -> Unit) {
  val accountService = (getApi(SpaceAPI) as SpaceAPI).accountService
  // A null account skips the header and both bodies and shows the sign-in view alone.
  val account = accountService.getAccountOrNull()
  val scope = LocalPluginScope.current
  Column(modifier = Modifier.fillMaxWidth(), propagateMinConstraints = true) {
    // This state starts false, so the list shows first. Header and body read the same cell, which
    // is how header buttons drive the body.
    val stateCreateNewWorkspace = state { false }
    if (account == null) {
      emptyAccountsView()
    } else {
      SpaceHeaderView(account, stateCreateNewWorkspace)
      // While true, the creation form replaces the list; the header reads the same value to pick
      // its title and buttons.
      if (stateCreateNewWorkspace.read())
        CreateWorkspaceView(scope, account, stateCreateNewWorkspace)
      else {
        SpaceWorkspaceListView(scope, account, stateCreateNewWorkspace, success)
      }
    }
  }
}

@Composable
private fun ColumnScope.SpaceHeaderView(account: SpaceAccount, stateCreateNewWorkspace: StateCell<Boolean>) {
  val scope = LocalPluginScope.current
  Box {
    if(!stateCreateNewWorkspace.read()) {
      UiText("CodeCanvas workspaces", textStyle = TextStyleKeys.header1)
    } else {
      UiText("Create CodeCanvas workspace", textStyle = TextStyleKeys.header1)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
      if (stateCreateNewWorkspace.read())
        iconPopupButton(
          iconPath = IconKeys.close,
          modifier = Modifier.nonFocusable(),
        ) {
          // Closing sets the cell back to false, which returns the body to the list.
          stateCreateNewWorkspace.update { false }
        }
      else {
        iconPopupButton(
          iconPath = IconKeys.add,
          // compact 20dp button without horizontal content padding
          style = smallPrimaryButtonStyle().let {
            // Copies the small primary style, keeping its top and bottom padding, so only the
            // height (20dp) and horizontal padding (0dp) change.
            it.copy(decorations = it.decorations.run {
              copy(
                height = 20.dp,
                minHeight = 20.dp,
                contentPadding = PaddingValues(
                  start = 0.dp,
                  top = contentPadding.calculateTopPadding(),
                  end = 0.dp,
                  bottom = contentPadding.calculateBottomPadding()
                )
              )
            })
          },
          modifier = Modifier.nonFocusable()
        ) {
          stateCreateNewWorkspace.update { true }
        }
        Spacer(modifier = Modifier.size(4.dp))
        iconPopupButton(
          iconPath = IconKeys.moreHorizontal,
          modifier = Modifier.nonFocusable()
        ) {
          Menu(
            listOf(
              MenuItem.Action("Log Out", onClick = {
                scope.saga {
                  val accountService = (getApi(SpaceAPI) as SpaceAPI).accountService
                  accountService.logout(account)
                }
              })
            ),

            )
        }
      }
    }
  }
  // These spacers and the separator are emitted into the column after the header box in both
  // states.
  Spacer(modifier = Modifier.height(12.dp))
  HorizontalSeparator()
  Spacer(modifier = Modifier.height(12.dp))
}

@Composable
private fun ColumnScope.emptyAccountsView() {
  // Wraps the sign-in view so it can be called in the column scope.
  signInToSpaceView()
}
