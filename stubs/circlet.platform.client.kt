// Stand-in for the client library's API service, and the server stand-in: one in memory per URL.
package circlet.platform.client

import circlet.platform.api.oauth.TokenInfo
import circlet.platform.workspaces.CoreWorkspaceManager
import circlet.rd.api.RdWorkspaceState
import circlet.rd.api.Rd_Workspace

class ApiService(private val manager: CoreWorkspaceManager) {
  suspend fun workspaces() = manager.call { workspaces.toList() }
  suspend fun workspace(id: String) = manager.call { workspaces.first { it.id == id } }
  suspend fun templates() = manager.call { templates }
  suspend fun createWorkspace(template: String) = manager.call { createWorkspace(template) }
}

class Name(val firstName: String, val lastName: String)

class Profile(val id: String, val name: Name)

class CodeCanvasServer(url: String, firstName: String, lastName: String, val templates: List<String>) {
  val profile = Profile("$firstName.$lastName".lowercase(), Name(firstName, lastName))
  val workspaces = ArrayList<Rd_Workspace>()
  private val codes = HashSet<String?>()
  private val accessTokens = HashSet<String?>()
  private val refreshTokens = HashSet<String?>()
  private var issued = 0

  init {
    servers[url] = this
  }

  private fun issue(kind: String, into: MutableSet<String?>) = "$kind-${++issued}".also { into += it }
  fun authCode() = issue("code", codes)
  private fun tokens() = TokenInfo(issue("access", accessTokens), issue("refresh", refreshTokens))
  fun exchange(code: String) = if (codes.remove(code)) tokens() else null
  fun refresh(refreshToken: String?) = if (refreshTokens.remove(refreshToken)) tokens() else error("the refresh token was refused")
  fun accepts(accessToken: String) = accessToken in accessTokens
  fun expire() = accessTokens.clear()
  fun revoke() = refreshTokens.clear()
  fun createWorkspace(template: String) =
    Rd_Workspace("ws-${workspaces.size + 1}", "$template-${workspaces.size + 1}", RdWorkspaceState.Running).also { workspaces += it }
  fun setState(name: String, state: RdWorkspaceState) = workspaces.replaceAll { if (it.externalId == name) it.copy(state = state) else it }

  companion object {
    val servers = HashMap<String, CodeCanvasServer>()

    fun at(url: String) = servers.getValue(url)
  }
}
