// Stand-in for the client library's UI dispatcher: the host's loop.
package runtime

import fleet.kernel.Loop

val ui = Loop
