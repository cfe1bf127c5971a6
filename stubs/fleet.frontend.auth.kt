// Stand-in for the host's browser sign-in: the server stand-in gives a code.
package fleet.frontend.auth

import circlet.platform.client.CodeCanvasServer
import fleet.common.oauth.OAuthError
import fleet.common.oauth.OAuthResult
import fleet.common.oauth.OAuthServer
import fleet.common.oauth.generateRandomVerifier
import fleet.common.oauth.handleCodeFlowRedirect
import fleet.net.requireHttpClient
import noria.windowManagement.api.WindowManager

suspend fun signIntoSpace(server: String, scopes: List<String>, windowManager: WindowManager, windowId: Long): OAuthResult {
  val code = CodeCanvasServer.servers[server]?.authCode()
    ?: return OAuthResult.Error(OAuthError("Cannot reach a CodeCanvas server at '$server'"))
  val redirectUri = "fleet://oauth"
  return handleCodeFlowRedirect(requireHttpClient().httpClient(), OAuthServer.CodeCanvas(server), "$redirectUri?code=$code", redirectUri, generateRandomVerifier())
}
