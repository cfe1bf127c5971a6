// Stand-in for the host kernel: event loop and database changes.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object Loop : CoroutineDispatcher() {
  val queue = ArrayDeque<Runnable>()

  override fun dispatch(context: CoroutineContext, block: Runnable) {
    queue += block
  }

  fun drain() {
    while (queue.isNotEmpty()) queue.removeFirst().run()
  }
}

private val changes = MutableStateFlow(0)

suspend fun <T> change(f: ChangeScope.() -> T): T = ChangeScope.f().also { changes.value++ }

fun CoroutineScope.saga(f: suspend CoroutineScope.() -> Unit) = launch(block = f)

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  var result: T? = null
  changes.first { result = f(); result != null }
  return result!!
}
