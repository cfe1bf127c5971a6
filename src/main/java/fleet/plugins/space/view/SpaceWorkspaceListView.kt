/*
 * Workspace list and creation views for one account. Each view first checks a loaded flag on the
 * account. If the flag is unset, it fetches workspaces or templates through the account's API in a
 * saga, stores each as an entity that references the account and sets the flag in the same change,
 * so later renders read entities instead of fetching. The list offers a create button when a
 * loaded account has none. The create view makes a workspace from a chosen template and closes
 * itself by clearing stateCreateNewWorkspace.
 */
package fleet.plugins.space.view

import circlet.rd.api.Rd_Workspace
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.frontend.layout.lastFocusedWindow
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.plugins.space.CodeCanvasAuthorization
import fleet.plugins.space.SpaceAccount
import fleet.plugins.space.SpaceHostParams
import fleet.plugins.space.TemplateEntity
import fleet.plugins.space.WorkspaceEntity
import fleet.plugins.space.actions.openWorkspace
import fleet.plugins.space.api
import fleet.plugins.space.errorMessage
import noria.ClosureContext
import noria.StateCell

/** Opening a workspace hands its host to [success] first. */
fun SpaceWorkspaceListView(scope: PluginScope,
                           account: SpaceAccount,
                           stateCreateNewWorkspace: StateCell<Boolean>,
                           success: (ClosureContext, String, SpaceHostParams) -> Unit) {
  if (!account.workspacesLoaded) scope.saga {
    val workspaces = account.api().workspaces()
    change {
      workspaces.forEach { addWorkspace(account, it) }
      // Setting the flag here is what stops later renders from fetching the list again.
      account[SpaceAccount.workspacesLoadedAttr] = true
    }
  }
  // Selects every WorkspaceEntity whose account attribute is this account, so other accounts'
  // workspaces never show here.
  val workspaces = entities(WorkspaceEntity.accountAttr, account)
  // Both checks are needed: before loading finishes the list is empty as well, and the create
  // button must not show then.
  if (account.workspacesLoaded && workspaces.isEmpty()) {
    Button("Create a workspace") { stateCreateNewWorkspace.update { true } }
  }
  workspaces.forEach { entity ->
    val workspace = entity.workspace
    Button(workspace.externalId) {
      // Because this runs before the saga starts, the caller gets the server URL and host
      // parameters even if opening later fails.
      success(ClosureContext, account.serverUrl, SpaceHostParams(CodeCanvasAuthorization.Provided(account.serverUrl)))
      scope.saga { openWorkspace(account, workspace, lastFocusedWindow()) }
    }
    // When errorMessage gives null for the workspace's state, no text follows its button.
    workspace.state.errorMessage()?.let { UiText(it) }
  }
}

fun CreateWorkspaceView(scope: PluginScope, account: SpaceAccount, stateCreateNewWorkspace: StateCell<Boolean>) {
  if (!account.templatesLoaded) scope.saga {
    val templates = account.api().templates()
    change {
      templates.forEach { template ->
        new(TemplateEntity) {
          it[TemplateEntity.nameAttr] = template
          it[TemplateEntity.accountAttr] = account
        }
      }
      // As in the list view, this flag stops the templates being fetched again on later renders.
      account[SpaceAccount.templatesLoadedAttr] = true
    }
  }
  entities(TemplateEntity.accountAttr, account).forEach { template ->
    Button(template.name) {
      scope.saga {
        // The created workspace is added as an entity at once, so the list shows it without a
        // reload.
        val workspace = account.api().createWorkspace(template.name)
        change { addWorkspace(account, workspace) }
        // Reached only after creation and the change succeed; if either throws, the create view
        // stays open.
        stateCreateNewWorkspace.update { false }
      }
    }
  }
}

/**
 * Shared by the first load and by creation, so both give the same entity: the workspace value plus
 * a reference to its account.
 */
private fun ChangeScope.addWorkspace(account: SpaceAccount, workspace: Rd_Workspace) =
  new(WorkspaceEntity) {
    it[WorkspaceEntity.workspaceAttr] = workspace
    it[WorkspaceEntity.accountAttr] = account
  }
