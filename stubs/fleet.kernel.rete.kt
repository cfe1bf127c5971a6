// Stand-in for the host's queries: of a known value.
package fleet.kernel.rete

class Query<T>(val value: T)

fun <T> Query<T>.first(): T = value
