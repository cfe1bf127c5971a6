// Stand-in for the client library's tokens.
package circlet.platform.api.oauth

data class TokenInfo(val accessToken: String, val refreshToken: String?) {
  companion object {
    val noToken = TokenInfo("", null)
  }
}
