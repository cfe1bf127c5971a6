// Stand-in for the host's loggers: they print.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger {
  fun info(e: Throwable? = null, message: () -> String) = println("[info] ${message()}")
  fun error(message: () -> String) = println("[error] ${message()}")
}

object KLoggers {
  fun logger(owner: KClass<*>) = KLogger()
}
