/*
 * Supervises a Space host. It reads the host parameters, and when they carry an authorization code
 * it signs into that Space instance and stores any refresh token in the keychain under that
 * instance's key. A failed sign-in is only logged, so startup continues. It then passes a ships
 * host for the same host id to the caller's callback inside one coroutine scope, which waits for
 * that callback to finish.
 */
package fleet.plugins.space

import fleet.common.oauth.OAuthResult
import fleet.dock.api.KeychainApi
import fleet.kernel.rete.Query
import fleet.kernel.rete.first
import fleet.net.requireHttpClient
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.ShipsHost
import fleet.supervisor.api.SuperviseHostScope
import fleet.supervisor.api.SupervisorKey
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

internal class SpaceHostSupervisor : ShipHostSupervisor<String, SpaceHostParams, SpaceWorkspaceParams> {
  override val key: SupervisorKey = SpaceSupervisorKey
  /**
   * Host ids are plain strings, so the built-in String serializer encodes them.
   */
  override val hostIdSerializer: KSerializer<String> = String.serializer()
  override val hostParamsSerializer: KSerializer<SpaceHostParams> = SpaceHostParams.serializer()
  override val shipParamsSerializer: KSerializer<SpaceWorkspaceParams> = SpaceWorkspaceParams.serializer()

  var canOpenDirectories: Boolean = false
    private set

  override suspend fun SuperviseHostScope.supervise(
    hostId: String,
    hostParams: Query<SpaceHostParams>,
    hostShips: suspend CoroutineScope.(ShipsHost<SpaceWorkspaceParams>) -> Unit
  ) {
    coroutineScope {
      // Configure direct space auth if CodeCanvas token is available
      val params = hostParams.first()
      val auth = params.auth
      if (auth is CodeCanvasAuthorization.AuthCode) {
        val httpClient = requireHttpClient().httpClient()
        // The non-null assertion throws when no keychain is in the context, which ends supervision
        // before hostShips is called.
        val keychain = KeychainApi.fromContext()!!
        when (val result = signIntoSpace(httpClient, auth.spaceInstance, auth.authCode)) {
          is OAuthResult.Success -> {
            val refreshToken = result.token.refreshToken
            // A successful sign-in that returns no refresh token leaves the keychain unchanged.
            if (refreshToken != null) {
              keychain.setPassword(keychainKey(auth.spaceInstance), refreshToken)
            }
          }
          is OAuthResult.Error -> {
            logger.error { "CodeCanvas auth failed for $hostId: ${result.error.description}" }
          }
        }
      }

      // Reached after either sign-in outcome, or directly when the auth is not an authorization
      // code.
      hostShips(SpaceShipsHost(hostId))
    }
  }

  internal companion object {
    private val logger: KLogger = KLoggers.logger(SpaceHostSupervisor::class)
  }
}

fun getSpaceSupervisorKey(): SupervisorKey = SpaceSupervisorKey
