/*
 * Ends the session for one server when its authorization fails, and keeps refreshed tokens in the
 * keychain. A failed auth, or a failed token refresh, deletes every SpaceAccount whose server URL
 * matches, shows an auth-failed notification and then terminates this host's lifetime.
 */
package fleet.plugins.space

import circlet.platform.api.oauth.TokenInfo
import circlet.platform.workspaces.WorkspaceConfiguration
import circlet.platform.workspaces.WorkspaceManagerHost

import com.jetbrains.rhizomedb.entities

import fleet.dock.api.KeychainApi
import fleet.kernel.plugins.PluginScope
import fleet.util.async.catching
import fleet.util.logging.KLoggers

import libraries.coroutines.extra.LifetimeSource

internal class SpaceFleetWorkspaceManagerHost(private val server: String,
                                              private val pluginScope: PluginScope,
                                              private val keychainApi: KeychainApi,
                                              parentLifetime: LifetimeSource) : WorkspaceManagerHost() {
  /**
   * Child of parentLifetime, terminated once the failing server's accounts are removed.
   */
  val lifetimeSource = LifetimeSource(parentLifetime)

  companion object {
    private val logger = KLoggers.logger(SpaceFleetWorkspaceManagerHost::class)
  }

  override suspend fun authFailed(status: String?, message: String?) {
    logger.info { "CodeCanvas auth failed: $message" }
    // Falls back from message to status to a fixed text, so the notification always gets some
    // text.
    showNotificationAndRemoveWorkspaceManager(pluginScope, message ?: status ?: "auth failed")
    super.authFailed(status, message)
  }

  /**
   * Any failure yields TokenInfo.noToken instead of throwing, after the account is removed.
   */
  override suspend fun refreshToken(token: TokenInfo, wsConfig: WorkspaceConfiguration): TokenInfo =
    catching {
      // The keychain is updated only when the new token carries a refresh token.
      super.refreshToken(token, wsConfig).also { newToken ->
        newToken.refreshToken?.let { keychainApi.setPassword(keychainKey(wsConfig.server), it) }
      }
    }.onFailure { e ->
      logger.info(e) { "Failed to get refresh token: ${e.message}" }
      showNotificationAndRemoveWorkspaceManager(pluginScope, e.message ?: e.toString())
    }.getOrElse { TokenInfo.noToken }

  private suspend fun showNotificationAndRemoveWorkspaceManager(pluginScope: PluginScope, message: String) {
    pluginScope.changeAsync {
      entities(SpaceAccount.serverUrlAttr, server).forEach {
        delete(it)
      }
      createAuthFailedNotification(pluginScope, message, server)
    }.await()
    // Runs only after await, so the deletion and notification have finished first.
    lifetimeSource.terminate()
  }
}
