// Stand-in for the host's window manager.
package noria.windowManagement.api

object WindowManager
