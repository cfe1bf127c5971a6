// Stand-in for the host's UI framework: a render pass records items, draws nothing.
package noria

class Item(val label: String, val field: StateCell<String>? = null, val onClick: (() -> Unit)? = null) {
  val interactive get() = onClick != null || field != null
}

object ClosureContext

class StateCell<T>(private var value: T) {
  fun read() = value

  fun update(f: (T) -> T) {
    value = f(value)
  }
}

class NoriaContext {
  val cells = ArrayList<StateCell<*>>()
  var next = 0
}

private var recording = ArrayList<Item>()

fun emit(item: Item) {
  recording += item
}

fun record(f: () -> Unit): List<Item> {
  val outer = recording
  recording = ArrayList()
  f()
  return recording.also { recording = outer }
}

fun NoriaContext.render(f: NoriaContext.() -> Unit) = record { next = 0; f() }

fun <T> NoriaContext.state(init: () -> T): StateCell<T> =
  (cells.getOrNull(next) ?: StateCell(init()).also(cells::add)).also { next++ } as StateCell<T>
