// Stand-in for the client library's lifetimes.
package libraries.coroutines.extra

class LifetimeSource(parent: LifetimeSource? = null) {
  private val nested = ArrayList<LifetimeSource>()
  var isTerminated = false
    private set

  init {
    parent?.nested?.add(this)
  }

  fun terminate() {
    isTerminated = true
    nested.forEach(LifetimeSource::terminate)
  }
}
