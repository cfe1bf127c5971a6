// Stand-in for the host's utilities.
package fleet.util

typealias EnumSet<E> = java.util.EnumSet<E>
