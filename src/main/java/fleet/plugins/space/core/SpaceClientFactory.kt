/*
 * Helpers for building a workspace manager. SingleAccountPersistence lets one in-memory store be
 * claimed by a single server and looked up or wiped by that server's URL. The factory wraps a
 * server URL, lifetime, store and host into a CoreWorkspaceManager. toSpaceToken copies an OAuth
 * token's access and refresh strings into a TokenInfo.
 */
package fleet.plugins.space.core

import circlet.platform.api.oauth.TokenInfo
import circlet.platform.workspaces.CoreWorkspaceManager
import circlet.platform.workspaces.WorkspaceConfiguration
import circlet.platform.workspaces.WorkspaceManagerHost
import fleet.common.oauth.OAuthToken
import io.ktor.client.HttpClient
import libraries.coroutines.extra.LifetimeSource
import runtime.persistence.InMemoryPersistence

/**
 * Holds the persisted state of one server's account at a time.
 */
class SingleAccountPersistence(private val persistence: InMemoryPersistence) {
  /**
   * Returns the store only when its "server" entry equals the argument, and null otherwise.
   */
  fun get(server: String): InMemoryPersistence? = persistence.takeIf { it["server"] == server }

  /**
   * Wipes every entry, a previous server's included, before stamping the new server, so switching
   * servers drops the old account's data; it returns the same store, not a new one.
   */
  fun new(server: String): InMemoryPersistence = persistence.apply { clear(); put("server", server) }

  /**
   * Does nothing unless the store currently belongs to this server, so removing a different server
   * leaves the active one's data in place.
   */
  fun remove(server: String) {
    get(server)?.clear()
  }
}

object SpaceClientFactory {
  fun createSpaceWorkspaceManager(apiClient: HttpClient, server: String, lifetime: LifetimeSource,
                                  persistence: InMemoryPersistence, host: WorkspaceManagerHost): CoreWorkspaceManager =
    CoreWorkspaceManager(WorkspaceConfiguration(server), lifetime, persistence, host)
}

fun toSpaceToken(token: OAuthToken): TokenInfo = TokenInfo(token.accessToken, token.refreshToken)
