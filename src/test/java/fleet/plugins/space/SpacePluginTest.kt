/*
 * End-to-end tests that drive the plug-in through a text host. Each test builds a Host for one
 * server URL with a user's names and two template names, issues click and type commands, and
 * checks the printed screen, the keychain and the entity store. System.out is redirected into a
 * buffer, so run can hand back exactly what each batch of commands printed. login skips the dialog
 * and calls the account service directly with a freshly exchanged token.
 */
package fleet.plugins.space

import circlet.client.api.ProjectKey
import circlet.rd.api.RdWorkspaceState
import com.jetbrains.rhizomedb.entities
import fleet.common.oauth.OAuthToken
import fleet.host.Host
import fleet.kernel.Loop
import fleet.kernel.plugins.getApi
import fleet.plugins.space.actions.linkToFile
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.Test

private const val URL = "https://canvas.localhost"

class SpacePluginTest {
  /**
   * JUnit creates a new instance per test, so each test gets its own empty buffer, and replacing
   * System.out makes printed screens assertable.
   */
  private val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
  /**
   * Building the host already prints the first screen into out, so a bare run() returns it.
   */
  private val host = Host(listOf(URL, "Ada", "Lovelace", "python", "java"))
  private val server = host.server

  /** Runs host commands and returns what the host printed since the last run. */
  private fun run(vararg commands: String): String {
    commands.forEach(host::command)
    return out.toString().also { out.reset() }
  }

  /**
   * getCompleted is experimental, hence the opt-in; it throws if the deferred has not finished and
   * rethrows the login's own exception if it failed, which assertFails relies on.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  private fun login(accessToken: String? = null) = host.scope.async {
    // Takes a new auth code and exchanges it for a token pair, where !! fails the test on a
    // refused exchange; a given accessToken replaces the issued one but keeps the issued refresh
    // token.
    val token = server.exchange(server.authCode())!!
    (getApi(SpaceAPI) as SpaceAPI).accountService.login(URL, OAuthToken(accessToken ?: token.accessToken, token.refreshToken))
  }.also { Loop.drain() }.getCompleted()

  /**
   * Issues a connect command whose host-params JSON carries an auth-code authorization for URL;
   * the code is spliced in unescaped, so it must contain no quote or backslash.
   */
  private fun connect(code: String) = run("connect fleet.codecanvas.connector \"$URL\" {\"auth\":{\"type\":" +
    "\"fleet.plugins.space.CodeCanvasAuthorization.AuthCode\",\"spaceInstance\":\"$URL\",\"authCode\":\"$code\"}}")

  @Test
  fun `offers the connector with its sign-in view`() {
    // Needs no commands: the screen printed while the host started already holds the connector
    // header and the sign-in view.
    assertContains(run(), "== [codecanvas] CodeCanvas\nSign in to a CodeCanvas server to open its workspaces\n[1] Sign In\n")
  }

  @Test
  fun `the dialog signs in or shows why not`() {
    // Sign In opens a modal dialog and Cancel removes it. An empty server and an unknown one each
    // fail with that URL in the message, and no account exists until the host's own URL logs in.
    assertContains(run("click Sign In"), "== modal dialog")
    assertFalse("dialog" in run("click Cancel"))
    assertContains(run("click Sign In", "click Log In"), "Cannot reach a CodeCanvas server at ''")
    assertContains(run("type Server https://other.localhost", "click Log In"), "server at 'https://other.localhost'")
    assertNull(SpaceAccount.singleOrNull())
    run("type Server $URL")
    // Once logged in, the dialog is gone and the connector lists workspaces, with a create button
    // because the account has none yet.
    assertContains(run("click Log In"), "== [codecanvas] CodeCanvas\nCodeCanvas workspaces\n[1] Add\n[2] More\n[3] Create a workspace\n")
    assertEquals("Ada Lovelace", SpaceAccount.singleOrNull()?.displayName)
  }

  @Test
  fun `a second sign-in keeps the first account signed in`() {
    // Two logins give equal results, and the app still works afterwards: Add opens the create view
    // with the first template at [2].
    assertEquals(login(), login())
    assertContains(run("", "click Add"), "[2] python\n")
  }

  @Test
  fun `the list loads once, opens a workspace and fails a stopped one`() {
    // The expected names are template plus a running count, so the second workspace is java-2,
    // which is then set to hibernated.
    server.createWorkspace("python")
    server.createWorkspace("java")
    server.setState("java-2", RdWorkspaceState.Hibernated)
    login()
    assertContains(run(""), "[3] python-1\n[4] java-2\nWorkspace has been stopped\n")
    // Made after the first load, so it must not appear: the list is fetched only once per account.
    server.createWorkspace("java")
    assertFalse("java-3" in run(""))
    // Opening a running workspace connects to URL and launches its ship, while the stopped one
    // reports its state's message instead.
    assertContains(run("click python-1"), "connected: $URL\nship launched: python-1\n")
    assertContains(run("click java-2"), "ship failed: Workspace has been stopped\n")
  }

  @Test
  fun `the create view creates from a template or closes`() {
    login()
    // The create view lists Close first, then the host's two templates in order.
    assertContains(run("", "click Add"), "Create CodeCanvas workspace\n[1] Close\n[2] python\n[3] java\n")
    // Close, reopen and pick java: the view closes, and java-1 is listed and is the only workspace
    // on the server.
    assertContains(run("click Close", "click Add", "click java"), "CodeCanvas workspaces\n[1] Add\n[2] More\n[3] java-1\n")
    assertEquals(listOf("java-1"), server.workspaces.map { it.externalId })
  }

  @Test
  fun `log out deletes the account and what hangs on it`() {
    server.createWorkspace("python")
    val account = login()
    // Log Out must mention the disposed account and end on the sign-in view, blank the keychain
    // entry for URL and delete the account's workspace entities.
    val screen = run("", "click More", "click Log Out")
    assertContains(screen, "because the space account has been disposed")
    assertContains(screen.substringAfterLast("=="), "[1] Sign In")
    assertEquals("", host.keychain.passwords[keychainKey(URL)])
    assertEquals(emptyList(), entities(WorkspaceEntity.accountAttr, account))
  }

  @Test
  fun `a host connects with an auth code, and with a refused one`() {
    // A valid code stores a refresh token in the keychain; a forged code prints an auth failure,
    // yet the host is still reported ready.
    assertContains(connect(server.authCode()), "keychain: ${keychainKey(URL)} = refresh-")
    val refused = connect("forged")
    assertContains(refused, "CodeCanvas auth failed for $URL: ")
    assertContains(refused, "host \"$URL\" ready")
  }

  @Test
  fun `a token is refreshed, and a refused refresh or token signs out`() {
    login()
    // After the access tokens expire, the next API call refreshes and stores a new refresh token.
    assertContains(run("", "expire", "click Add"), "keychain: ${keychainKey(URL)} = refresh-")
    // With refresh tokens revoked as well, the next call fails: a notification names the refusal
    // and the screen returns to sign-in.
    val screen = run("revoke", "expire", "click java")
    assertContains(screen, "notification: CodeCanvas sign-in to $URL failed: the refresh token was refused")
    assertContains(screen.substringAfterLast("=="), "[1] Sign In")
    // A forged access token makes login throw, and the next screen carries a failure notification
    // with no account left.
    assertFails { login("forged") }
    assertContains(run(""), "notification: CodeCanvas sign-in to $URL failed")
    assertNull(SpaceAccount.singleOrNull())
  }

  @Test
  fun `a file link has the line only where one is given`() {
    val file = "$URL/p/CC/repositories/app/files/abc/Main.kt"
    // The line number becomes a query suffix; without one, the link ends at the file path.
    assertEquals("$file?line=7", linkToFile(URL, ProjectKey("CC"), "app", "abc", "Main.kt", 7))
    assertEquals(file, linkToFile(URL, ProjectKey("CC"), "app", "abc", "Main.kt"))
  }

  @Test
  fun `workspace states give their error messages`() {
    // One expected message per state, in the order of RdWorkspaceState.entries; only the first
    // state gives none.
    assertEquals(listOf(null, "Workspace failed", "Workspace failed", "Workspace is stopping…", "Workspace has been stopped",
                        "Workspace is deleting…", "Workspace has been deleted"), RdWorkspaceState.entries.map { it.errorMessage() })
  }
}
