// Stand-in for the client library's workspace manager type.
package circlet.workspaces

typealias WorkspaceManager = circlet.platform.workspaces.CoreWorkspaceManager
