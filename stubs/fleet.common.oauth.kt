// Stand-in for the host's OAuth client.
package fleet.common.oauth

import circlet.platform.client.CodeCanvasServer
import io.ktor.client.HttpClient
import java.util.UUID

class OAuthToken(val accessToken: String, val refreshToken: String?)

class OAuthError(val description: String)

sealed interface OAuthResult {
  class Success(val token: OAuthToken) : OAuthResult
  class Error(val error: OAuthError) : OAuthResult
}

sealed interface OAuthServer {
  class CodeCanvas(val url: String) : OAuthServer
}

fun generateRandomVerifier() = UUID.randomUUID().toString()

suspend fun handleCodeFlowRedirect(client: HttpClient, server: OAuthServer, codeFlowRedirect: String, redirectUri: String, codeVerifier: String): OAuthResult {
  val code = codeFlowRedirect.removePrefix("$redirectUri?code=")
  val token = CodeCanvasServer.servers[(server as OAuthServer.CodeCanvas).url]?.exchange(code)
    ?: return OAuthResult.Error(OAuthError("The auth code was refused"))
  return OAuthResult.Success(OAuthToken(token.accessToken, token.refreshToken))
}
