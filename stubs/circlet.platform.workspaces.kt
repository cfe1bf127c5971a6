// Stand-in for the client library's workspace manager.
package circlet.platform.workspaces

import circlet.platform.api.oauth.TokenInfo
import circlet.platform.client.ApiService
import circlet.platform.client.CodeCanvasServer
import circlet.platform.client.Profile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import libraries.coroutines.extra.LifetimeSource
import runtime.persistence.InMemoryPersistence

class WorkspaceConfiguration(val server: String)

abstract class WorkspaceManagerHost {
  open suspend fun authFailed(status: String?, message: String?) {}
  open suspend fun refreshToken(token: TokenInfo, wsConfig: WorkspaceConfiguration): TokenInfo =
    CodeCanvasServer.at(wsConfig.server).refresh(token.refreshToken)
}

class CoreWorkspaceManager(val wsConfig: WorkspaceConfiguration,
                           private val lifetime: LifetimeSource,
                           private val persistence: InMemoryPersistence,
                           private val host: WorkspaceManagerHost) {
  private val server = CodeCanvasServer.at(wsConfig.server)
  private var token = TokenInfo.noToken
    set(value) {
      field = value
      persistence["token"] = value
    }
  lateinit var me: StateFlow<Profile>
  val currentWorkspace get() = this
  val client get() = this
  val api = ApiService(this)

  suspend fun signInWithToken(token: TokenInfo) {
    if (!server.accepts(token.accessToken)) {
      host.authFailed("401", "the token was refused")
      error("the token was refused")
    }
    this.token = token
    me = MutableStateFlow(server.profile)
  }

  fun signOut(isDisconnect: Boolean, canGoToAuth: Boolean = false) {
    token = TokenInfo.noToken
  }

  suspend fun <T> call(f: CodeCanvasServer.() -> T): T {
    check(!lifetime.isTerminated) { "the workspace manager's lifetime has ended" }
    if (!server.accepts(token.accessToken)) token = host.refreshToken(token, wsConfig)
    check(server.accepts(token.accessToken)) { "not signed in" }
    return server.f()
  }
}
