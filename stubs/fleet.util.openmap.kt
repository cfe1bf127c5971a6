// Stand-in for the host's serialized values: JSON.
package fleet.util.openmap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class SerializedValue(val json: String) {
  fun <T> get(serializer: KSerializer<T>): T = Json.decodeFromString(serializer, json)

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: KSerializer<T>) = SerializedValue(Json.encodeToString(serializer, value))
  }
}
