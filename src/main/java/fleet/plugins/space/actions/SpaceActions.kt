/*
 * Registers the Code Canvas action ids and opens a Space workspace by launching a supervised ship,
 * then builds links to repository files. openWorkspace takes the default ship descriptor from the
 * calling coroutine's context. It parents the new ship under the Space supervisor key and waits
 * for the launch before trying to focus it.
 */
package fleet.plugins.space.actions

import circlet.client.api.Navigator
import circlet.client.api.ProjectKey
import circlet.rd.api.Rd_Workspace
import fleet.dock.api.ShipScope
import fleet.dock.connectors.SupervisorShipArgs
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.launchSupervisedShip
import fleet.frontend.actions.reportedActions
import fleet.frontend.isSupervisor
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.space.CodeCanvasAuthorization
import fleet.plugins.space.SpaceAccount
import fleet.plugins.space.SpaceWorkspaceParams
import fleet.plugins.space.getSpaceSupervisorKey
import fleet.util.openmap.SerializedValue
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.coroutineContext

/**
 * Each id registered here comes from the constant objects at the end of the file.
 */
fun ContributionScope.registerSpaceActionIds() {
  reportedActions {
    registerActionId(ActionGroups.InstallCodeCanvasPlugin)
    registerActionId(SpaceActionIds.Authorize)
    registerActionId(SpaceActionIds.Connect)
    registerActionId(SpaceActionIds.SignOut)
  }
}

suspend fun openWorkspace(
  spaceAccount: SpaceAccount,
  workspace: Rd_Workspace,
  windowId: Long?,
) {
  // Only the account's server URL is used, and the resulting spaceInstance becomes the launch
  // spec, serialized as a plain string.
  val authorization = CodeCanvasAuthorization.Provided(spaceAccount.serverUrl)
  val defaultShipDescriptor = getDefaultShipDescriptor(coroutineContext)

  // The workspace id and its externalId (sent as workspaceName) travel together as serialized
  // SpaceWorkspaceParams.
  val shipHandle = ShipScope.fromContext().launchSupervisedShip(
    displayName = "fleet.codecanvas",
    parent = getSpaceSupervisorKey().key,
    shipDescriptor = defaultShipDescriptor,
    launchSpec = SerializedValue.fromDeserializedValue(authorization.spaceInstance, String.serializer()),
    params = SupervisorShipArgs.Params(
      value = SerializedValue.fromDeserializedValue(SpaceWorkspaceParams(
        workspaceId = workspace.id,
        workspaceName = workspace.externalId,
      ), SpaceWorkspaceParams.serializer())
    ),
    // The window id is only passed on when running as the supervisor
    windowId = windowId.takeIf { isSupervisor() },
  ).await()

  // The focus request is sent only when shipIfCompleted returns a ship; on null it is skipped
  // without error.
  shipHandle.shipIfCompleted()?.perform("focus")
}

/**
 * Builds the route from project key, repo, commit hash and path, then makes it absolute against
 * serverUrl.
 */
fun linkToFile(serverUrl: String, key: ProjectKey, repoName: String, hash: String, relativePath: String, selectedLine: Int? = null): String =
  Navigator.ns.project(key).files(repoName, hash, relativePath, null, selectedLine).absoluteHref(serverUrl)

object ActionGroups {
  const val InstallCodeCanvasPlugin = "codecanvas.installPlugin"
}

object SpaceActionIds {
  const val Authorize = "codecanvas.authorize"
  const val Connect = "codecanvas.connect"
  const val SignOut = "codecanvas.signOut"
}
