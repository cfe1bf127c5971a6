// Stand-in for the host's async utilities.
package fleet.util.async

inline fun <T> catching(f: () -> T): Result<T> = runCatching(f)
