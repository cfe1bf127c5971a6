package fleet.plugins.space

import kotlinx.serialization.Serializable

/**
 * all settings needed for authentication to code canvas
 */
@Serializable
data class SpaceHostParams(
    val auth: CodeCanvasAuthorization
)

@Serializable
sealed interface CodeCanvasAuthorization {
  /** A code from the server's web page, exchanged for tokens when the host is supervised. */
  @Serializable
  data class AuthCode(val spaceInstance: String, val authCode: String) : CodeCanvasAuthorization

  /** The account signed in on this server is used. */
  @Serializable
  data class Provided(val spaceInstance: String) : CodeCanvasAuthorization
}

@Serializable
data class SpaceWorkspaceParams(val workspaceId: String, val workspaceName: String)
