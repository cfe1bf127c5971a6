// Stand-in for the host editor: starts the plug-in and takes typed commands.
@file:JvmName("Main")
package fleet.host

import circlet.platform.client.CodeCanvasServer
import circlet.rd.api.RdWorkspaceState
import com.jetbrains.rhizomedb.rows
import fleet.dock.api.KeychainApi
import fleet.dock.api.ShipScope
import fleet.dock.connectors.superviseHost
import fleet.dock.connectors.supervisor
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.ReportedActions
import fleet.frontend.layout.dialogs
import fleet.frontend.notifications
import fleet.kernel.Loop
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.net.HttpClientApi
import fleet.supervisor.api.connectors
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import noria.Item
import noria.render
import noria.ui.components.popup

const val HELP = "commands: click, type, connect, code, expire, revoke, state, quit (see README.md)"

class Host(args: List<String>) {
  val server = CodeCanvasServer(args[0], args[1], args[2], args.drop(3))
  val keychain = KeychainApi()
  private val context = SupervisorJob() + Loop + keychain + HttpClientApi(HttpClient()) + CoroutineExceptionHandler { _, e -> println("error: ${e.message}") }
  val scope = PluginScope(context + ShipScope(CoroutineScope(context)))
  private var items = listOf<Item>()

  init {
    rows.clear()
    connectors.clear()
    LocalPluginScope.current = scope
    (Class.forName("fleet.plugins.space.SpacePlugin").getConstructor().newInstance() as Plugin).run { ContributionScope.load(scope) }
    println("reported actions: $ReportedActions")
    show()
  }

  fun command(line: String) {
    val rest = line.substringAfter(" ", "")
    val words = rest.split(" ", limit = 3)
    when (line.substringBefore(" ")) {
      "click" -> find(rest).onClick!!.also { popup = emptyList() }()
      "type" -> find(words[0]).field!!.update { rest.substringAfter(" ", "") }
      "connect" -> scope.launch { supervisor(words[0]).superviseHost(words[1], words[2]) }
      "code" -> println("auth code: ${server.authCode()}")
      "expire" -> server.expire()
      "revoke" -> server.revoke()
      "state" -> server.setState(words[0], RdWorkspaceState.valueOf(words[1]))
      else -> println(HELP)
    }
    Loop.drain()
    show()
  }

  private fun find(key: String) =
    items.filter(Item::interactive).let { all -> key.toIntOrNull()?.let { all[it - 1] } ?: all.first { it.label == key } }

  private fun render(): List<Item> {
    dialogs.removeIf { it.entity !in rows }
    return connectors.sortedBy { it.priority }.flatMap { listOf(Item("== [${it.icon}] ${it.name}")) + it.render() } + popup +
      dialogs.flatMap { dialog ->
        listOf(Item(if (dialog.modal) "== modal dialog" else "== dialog")) + dialog.ui.render(dialog.render) +
          listOfNotNull(Item("Cancel") { scope.launch { change { delete(dialog.entity) } } }.takeIf { dialog.closeOnCancel })
      }
  }

  private fun show() {
    do {
      items = render()
      val busy = Loop.queue.isNotEmpty()
      Loop.drain()
    } while (busy)
    notifications.onEach { println("notification: $it") }.clear()
    var n = 0
    items.forEach { println(if (!it.interactive) it.label else "[${++n}] ${it.label}" + (it.field?.let { f -> ": ${f.read()}" } ?: "")) }
  }
}

fun main(args: Array<String>) {
  val host = Host(args.toList())
  println(HELP)
  while (true) {
    val line = readlnOrNull()?.trim()
    if (line == null || line == "quit") break
    runCatching { host.command(line) }.onFailure { println("error: $it") }
  }
}
