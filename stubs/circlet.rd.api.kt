// Stand-in for the client library's workspaces.
package circlet.rd.api

enum class RdWorkspaceState { Running, Failed, FailedToStart, Hibernating, Hibernated, Deleting, Deleted }

data class Rd_Workspace(val id: String, val externalId: String, val state: RdWorkspaceState)
