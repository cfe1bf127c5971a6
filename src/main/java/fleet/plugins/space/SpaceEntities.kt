package fleet.plugins.space

import circlet.platform.client.ApiService
import circlet.workspaces.WorkspaceManager
import java.net.URI

fun SpaceAccount.api(): ApiService = workspaceManager.currentWorkspace.client.api
fun WorkspaceManager.fullName(): String = "${currentWorkspace.me.value.name.firstName} ${currentWorkspace.me.value.name.lastName}"
/**
 * Null when the server URL has no host part; malformed URL syntax throws.
 */
fun WorkspaceManager.hostName(): String? = URI(this.wsConfig.server).host
fun WorkspaceManager.profileId(): String = currentWorkspace.me.value.id
