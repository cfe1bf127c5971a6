// Stand-in for the host's supervisor API and connectors.
package fleet.supervisor.api

import androidx.compose.ui.Modifier
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import noria.ClosureContext
import noria.NoriaContext
import noria.render

data class SupervisorKey(val key: String)

enum class ShipHostSupervisorPriority { CodeCanvas }

object SuperviseHostScope

interface ShipsHost<S> {
  suspend fun launchShip(params: S): String
}

interface ShipHostSupervisor<H, P, S> {
  val key: SupervisorKey
  val hostIdSerializer: KSerializer<H>
  val hostParamsSerializer: KSerializer<P>
  val shipParamsSerializer: KSerializer<S>
  suspend fun SuperviseHostScope.supervise(hostId: H, hostParams: Query<P>, hostShips: suspend CoroutineScope.(ShipsHost<S>) -> Unit)
}

val connections = HashMap<String, String>()

class Connector<H, P>(val supervisor: ShipHostSupervisor<H, P, *>) {
  var name = ""
  var icon = ""
  var priority = ShipHostSupervisorPriority.CodeCanvas
  private lateinit var renderer: NoriaContext.(Modifier, (ClosureContext, H, P) -> Unit) -> Unit
  private val ui = NoriaContext()

  fun newConnectionRenderer(renderer: NoriaContext.(Modifier, (ClosureContext, H, P) -> Unit) -> Unit) {
    this.renderer = renderer
  }

  fun hostRenderer(f: Connector<H, P>.() -> Unit) = f()
  fun displayName(f: (H, P) -> String) {}

  fun render() = ui.render {
    renderer(Modifier) { _, hostId, params ->
      connections[Json.encodeToString(supervisor.hostIdSerializer, hostId)] = Json.encodeToString(supervisor.hostParamsSerializer, params)
      println("connected: $hostId")
    }
  }
}

val connectors = ArrayList<Connector<*, *>>()

fun <H, P, S> ContributionScope.shipHostSupervisor(hostSupervisor: ShipHostSupervisor<H, P, S>, f: Connector<H, P>.() -> Unit) {
  connectors += Connector(hostSupervisor).apply(f)
}
