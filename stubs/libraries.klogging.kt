// Stand-in for the client library's loggers.
package libraries.klogging

typealias KLoggers = fleet.util.logging.KLoggers
