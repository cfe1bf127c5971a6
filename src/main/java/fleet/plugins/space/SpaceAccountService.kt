/*
 * Keeps one Space account entity and the workspace manager behind it, with three ways to sign in
 * and one to sign out. A dialog can be opened, a ready OAuth token can be used, or an interactive
 * OAuth flow can be run; the last two both end in signInWithToken. That method builds a host and a
 * workspace manager on a fresh lifetime, signs in on the UI context, then either returns the
 * existing account or creates a new entity. Logout undoes the sign-in state for the account's
 * server. The coroutine context must carry a KeychainApi, and signing in also needs an
 * HttpClientApi.
 */
package fleet.plugins.space

import circlet.platform.api.oauth.TokenInfo
import fleet.common.oauth.OAuthResult
import fleet.common.oauth.OAuthToken
import fleet.dock.api.KeychainApi
import fleet.frontend.auth.signIntoSpace
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import fleet.frontend.layout.showDialog
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.net.HttpClientApi
import fleet.plugins.space.core.SingleAccountPersistence
import fleet.plugins.space.core.SpaceClientFactory
import fleet.plugins.space.core.toSpaceToken
import fleet.plugins.space.view.AddAccountDialog
import fleet.plugins.space.view.addAccountDialogKey
import fleet.util.EnumSet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libraries.coroutines.extra.LifetimeSource
import libraries.klogging.KLoggers
import noria.ui.components.DialogFocusPolicy
import noria.windowManagement.api.WindowManager
import runtime.persistence.InMemoryPersistence
import runtime.ui
import kotlin.coroutines.coroutineContext

class SpaceAccountService(private val pluginScope: PluginScope) {

  /**
   * In-memory only, so per-server auth state lasts no longer than this service instance.
   */
  private val authPersistence: SingleAccountPersistence = createSingleAccountPersistence()

  /**
   * Only shows the modal add-account dialog in the last focused window, closing on cancel; it
   * signs nothing in itself.
   */
  suspend fun login() {
    change {
      val dialog = new(AddAccountDialog)
      val win = lastFocusedWindow()
      val dialogLayout = layout(win)
      showDialog(
        dialogLayout,
        addAccountDialogKey,
        dialog,
        EnumSet.of(CloseOn.CANCEL),
        DialogFocusPolicy.MODAL,
      )
    }
  }

  suspend fun login(server: String, token: OAuthToken): SpaceAccount {
    val spaceToken = toSpaceToken(token)
    return signInWithToken(server, spaceToken)
  }

  suspend fun loginInteractive(windowManager: WindowManager, server: String, windowId: Long): SpaceAccount {
    // An OAuth error is rethrown as IllegalStateException carrying its description, so no account
    // is created.
    val spaceToken = when (val r = signIntoSpace(server, emptyList(), windowManager, windowId)) {
      is OAuthResult.Success -> toSpaceToken(r.token)
      is OAuthResult.Error -> error(r.error.description)
    }
    return signInWithToken(server, spaceToken)
  }

  private suspend fun signInWithToken(server: String, spaceToken: TokenInfo): SpaceAccount {
    // The host gets this lifetime as its parent, and both branches below terminate it once the
    // manager is no longer used.
    val lifetime = LifetimeSource()
    val host = SpaceFleetWorkspaceManagerHost(
      server = server,
      pluginScope = pluginScope,
      keychainApi = requireNotNull(KeychainApi.fromContext()) { "must have KeychainApi in coroutine context" },
      parentLifetime = lifetime
    )
    // Stored persistence for this server is reused if present; otherwise a new entry is created.
    val workspaceManager = SpaceClientFactory.createSpaceWorkspaceManager(
      apiClient = requireNotNull(coroutineContext[HttpClientApi]?.httpClient()) { "must have an HttpClientApi in coroutine context" },
      server = server,
      lifetime = host.lifetimeSource,
      persistence = authPersistence.get(server) ?: authPersistence.new(server),
      host = host
    )

    withContext(ui) {
      workspaceManager.signInWithToken(spaceToken)
    }

    // Profile id is read only after the sign-in above has finished.
    val profileId = workspaceManager.profileId()
    logger.info { "sign in to $server as profile=$profileId" }

    return change {
      // If an account already exists, the manager just built is surplus: it is signed out and its
      // lifetime ended in a saga, and the existing account is returned whatever its server or
      // profile.
      val existedAccount = getAccountOrNull()
      if (existedAccount != null) {
        logger.info { "existed account(eid=${existedAccount.eid}, profileId=$profileId) will be used" }
        pluginScope.saga {
          withContext(ui) {
            workspaceManager.signOut(isDisconnect = false, canGoToAuth = true)
          }
          lifetime.terminate()
        }
        existedAccount
      }
      else {
        val account = new(SpaceAccount) {
          it[SpaceAccount.profileIdAttr] = profileId
          it[SpaceAccount.serverUrlAttr] = workspaceManager.wsConfig.server
          it[SpaceAccount.workspaceManagerAttr] = workspaceManager
          it[SpaceAccount.displayNameAttr] = workspaceManager.fullName()
          it[SpaceAccount.workspacesLoadedAttr] = false
          it[SpaceAccount.templatesLoadedAttr] = false
        }
        // Ties the manager to the entity: disposing the account signs out and terminates the
        // lifetime in a coroutine on pluginScope.
        onDispose(account, pluginScope) {
          pluginScope.launch {
            logger.info { "sign out of space workspace manager($server) because the space account has been disposed" }
            withContext(ui) {
              workspaceManager.signOut(isDisconnect = false, canGoToAuth = true)
            }
            lifetime.terminate()
          }
        }
        account
      }
    }
  }

  /**
   * sign out and clean everything about the account
   */
  suspend fun logout(account: SpaceAccount) {
    // Unlike the disposal path, this sign-out passes no canGoToAuth flag.
    withContext(ui) {
      account.workspaceManager.signOut(isDisconnect = false)
    }

    // Drops stored auth state and resets the keychain entry for the server before the entity is
    // deleted.
    authPersistence.remove(account.serverUrl)
    KeychainApi.fromContext()?.setPassword(keychainKey(account.serverUrl), "")

    change {
      delete(account)
    }
  }

  fun getAccountOrNull(): SpaceAccount? = SpaceAccount.singleOrNull()

  private fun createSingleAccountPersistence(): SingleAccountPersistence {
    return SingleAccountPersistence(InMemoryPersistence())
  }

  companion object {
    private val logger by lazy { KLoggers.logger(SpaceAccountService.Companion::class) }
  }
}
