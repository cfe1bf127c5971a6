/*
 * Connects the editor to a remote workspace server: it registers a ship-host supervisor, launches
 * workspaces through the account stored for a server, and exchanges an OAuth authorization code
 * for tokens. awaitSpaceAccount is the shared lookup. SpaceShipsHost calls it with its host id,
 * reads the workspace through that account's API, and refuses the launch when errorMessage reports
 * a failed or stopped state.
 */
package fleet.plugins.space

import circlet.rd.api.RdWorkspaceState
import com.jetbrains.rhizomedb.entities
import fleet.common.oauth.OAuthResult
import fleet.common.oauth.OAuthServer
import fleet.common.oauth.generateRandomVerifier
import fleet.common.oauth.handleCodeFlowRedirect
import fleet.frontend.showNotification
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitForNotNull
import fleet.supervisor.api.ShipHostSupervisorPriority
import fleet.supervisor.api.ShipsHost
import fleet.supervisor.api.shipHostSupervisor
import fleet.supervisor.api.SupervisorKey
import io.ktor.client.HttpClient
import noria.NoriaContext

val SpaceSupervisorKey: SupervisorKey = SupervisorKey("fleet.codecanvas.connector")

/**
 * Appending the server string gives each server its own refresh-token entry, so tokens for two
 * servers never share a key.
 */
fun keychainKey(server: String): String = "fleet.codecanvas.refreshToken.$server"

fun createAuthFailedNotification(pluginScope: PluginScope, message: String, server: String) {
  showNotification("CodeCanvas sign-in to $server failed: $message")
}

/** Launches workspaces of the account of server [hostId]; one with a state error fails with it. */
internal class SpaceShipsHost(private val hostId: String) : ShipsHost<SpaceWorkspaceParams> {
  override suspend fun launchShip(params: SpaceWorkspaceParams): String {
    val workspace = awaitSpaceAccount(hostId).api().workspace(params.workspaceId)
    // error throws IllegalStateException with the state message, so a stopped or deleted workspace
    // fails the launch instead of returning an id.
    workspace.state.errorMessage()?.let { error(it) }
    return workspace.externalId
  }
}

fun ContributionScope.registerConnector() {
  shipHostSupervisor(
    hostSupervisor = SpaceHostSupervisor(),
  ) {
    name = "CodeCanvas"
    this.icon = IconKeys.codecanvas
    priority = ShipHostSupervisorPriority.CodeCanvas
    newConnectionRenderer(NoriaContext::SpaceNewConnection)

    hostRenderer {
      displayName { hostId, _ ->
        hostId
      }
    }
  }
}

/**
 * Failed and FailedToStart share one message. Every state not listed yields null, which launchShip
 * treats as launchable.
 */
internal fun RdWorkspaceState.errorMessage(): String? = when (this) {
  RdWorkspaceState.Failed, RdWorkspaceState.FailedToStart -> "Workspace failed"
  RdWorkspaceState.Hibernating -> "Workspace is stopping…"
  RdWorkspaceState.Hibernated -> "Workspace has been stopped"
  RdWorkspaceState.Deleting -> "Workspace is deleting…"
  RdWorkspaceState.Deleted -> "Workspace has been deleted"
  else -> null
}

internal suspend fun awaitSpaceAccount(spaceInstance: String): SpaceAccount {
  // waitForNotNull turns the nullable block result into a SpaceAccount, so the call returns only
  // once an account with this serverUrl is found.
  return waitForNotNull {
    // at most one account per instance; more than one is an error
    var single: SpaceAccount? = null
    var found = false
    for (element in entities(SpaceAccount.serverUrlAttr, spaceInstance)) {
      // found, not single, marks an earlier match. With two accounts for one instance, the second
      // iteration throws and names both; with none, the block returns null.
      if (found) {
        throw IllegalArgumentException(
          "Collection contains more than one matching element: $single, $element " +
          "More than on account for CodeCanvas instance ${spaceInstance}"
        )
      }
      single = element
      found = true
    }
    single
  }
}

internal suspend fun signIntoSpace(
  httpClient: HttpClient,
  instance: String,
  authCode: String,
): OAuthResult {
  // The same URI string serves as the base of the rebuilt redirect, with the code added as its
  // code query parameter, and as the redirectUri argument.
  val redirectUri = "fleet://codecanvas/oauth/auth"
  return handleCodeFlowRedirect(
    client = httpClient,
    server = OAuthServer.CodeCanvas(instance),
    codeFlowRedirect = "$redirectUri?code=$authCode",
    redirectUri = redirectUri,
    codeVerifier = generateRandomVerifier(),
  )
}
