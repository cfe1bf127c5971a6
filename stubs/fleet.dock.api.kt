// Stand-in for the host's dock: keychain and ship scope.
package fleet.dock.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope

class KeychainApi : AbstractCoroutineContextElement(KeychainApi) {
  val passwords = HashMap<String, String>()

  fun setPassword(key: String, password: String) {
    passwords[key] = password
    println("keychain: $key = $password")
  }

  companion object : CoroutineContext.Key<KeychainApi> {
    suspend fun fromContext() = coroutineContext[this]
  }
}

class ShipScope(val scope: CoroutineScope) : AbstractCoroutineContextElement(ShipScope) {
  companion object : CoroutineContext.Key<ShipScope> {
    suspend fun fromContext() = coroutineContext[this]!!
  }
}
