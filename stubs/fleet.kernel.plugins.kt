// Stand-in for the host's plug-in loading.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.disposers
import com.jetbrains.rhizomedb.entityTypes
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.kernel.change
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  fun <T> changeAsync(f: ChangeScope.() -> T) = async { change(f) }
}

interface Plugin {
  fun ContributionScope.load(pluginScope: PluginScope)
}

val apis = HashMap<Any, Any>()

object ContributionScope {
  fun registerApi(key: Any, api: Any) {
    apis[key] = api
  }

  fun registerEntityTypes(provider: EntityTypeProvider) {
    entityTypes += provider.getEntityTypes()
  }
}

fun getApi(key: Any): Any = apis.getValue(key)

fun onDispose(entity: Entity, scope: CoroutineScope, f: () -> Unit) {
  disposers[entity] = f
}
