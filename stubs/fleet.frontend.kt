// Stand-in for the host's front end.
package fleet.frontend

import fleet.kernel.plugins.PluginScope

object LocalPluginScope {
  lateinit var current: PluginScope
}

fun isSupervisor() = true

val notifications = ArrayList<String>()

fun showNotification(text: String) {
  notifications += text
}
