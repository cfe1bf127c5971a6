// Stand-in for the host's dock: supervises hosts and launches ships.
package fleet.dock.connectors

import fleet.dock.api.ShipScope
import fleet.kernel.rete.Query
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.SuperviseHostScope
import fleet.supervisor.api.connections
import fleet.supervisor.api.connectors
import fleet.util.openmap.SerializedValue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

object SupervisorShipArgs {
  class Params(val value: SerializedValue)
}

fun getDefaultShipDescriptor(context: CoroutineContext) = "default"

class ShipHandle {
  var ship: String? = null
  fun shipIfCompleted() = takeIf { ship != null }
  fun perform(action: String) = println("ship $ship: $action")
}

fun supervisor(key: String) = connectors.first { it.supervisor.key.key == key }.supervisor

suspend fun <H, P, S> ShipHostSupervisor<H, P, S>.superviseHost(hostId: String, hostParams: String, shipParams: SerializedValue? = null, handle: ShipHandle = ShipHandle()) =
  SuperviseHostScope.supervise(Json.decodeFromString(hostIdSerializer, hostId), Query(Json.decodeFromString(hostParamsSerializer, hostParams))) { ships ->
    if (shipParams == null) println("host $hostId ready")
    else try {
      handle.ship = ships.launchShip(shipParams.get(shipParamsSerializer))
      println("ship launched: ${handle.ship}")
    }
    catch (e: Exception) {
      println("ship failed: ${e.message}")
    }
  }

fun ShipScope.launchSupervisedShip(displayName: String, parent: String, shipDescriptor: String, launchSpec: SerializedValue,
                                   params: SupervisorShipArgs.Params, windowId: Long?): Deferred<ShipHandle> {
  val handle = ShipHandle()
  scope.launch { supervisor(parent).superviseHost(launchSpec.json, connections.getValue(launchSpec.json), params.value, handle) }
  return CompletableDeferred(handle)
}
