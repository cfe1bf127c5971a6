/*
 * Declares the rhizomedb entity types for server accounts, their workspaces and templates, and two
 * types without attributes, plus helpers that read an account's WorkspaceManager. Each entity is a
 * thin EID wrapper whose properties delegate to attributes declared in its companion. Workspaces
 * and templates point back to their SpaceAccount through a ref.
 */
package fleet.plugins.space

import circlet.platform.client.ApiService
import circlet.rd.api.Rd_Workspace
import circlet.workspaces.WorkspaceManager
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import java.net.URI
import kotlinx.serialization.builtins.serializer

fun SpaceAccount.api(): ApiService = workspaceManager.currentWorkspace.client.api
/**
 * Joins the first and last name of the current workspace's own profile with one space.
 */
fun WorkspaceManager.fullName(): String = "${currentWorkspace.me.value.name.firstName} ${currentWorkspace.me.value.name.lastName}"
/**
 * java.net.URI throws on a malformed server string and gives a null host when the URI has none, so
 * the result is String?.
 */
fun WorkspaceManager.hostName(): String? = URI(this.wsConfig.server).host
fun WorkspaceManager.profileId(): String = currentWorkspace.me.value.id

data class SpaceAccount(override val eid: EID) : Entity {
  companion object : EntityType<SpaceAccount>(SpaceAccount::class, ::SpaceAccount) {
    val profileIdAttr = requiredValue("profileId", String.serializer())
    /**
     * awaitSpaceAccount looks accounts up by this attribute and expects at most one per server.
     */
    val serverUrlAttr = requiredValue("serverUrl", String.serializer())
    /**
     * Unlike the requiredValue attributes, this one takes no serializer and holds the live
     * WorkspaceManager object that api() and the helpers read.
     */
    val workspaceManagerAttr = requiredTransient<WorkspaceManager>("workspaceManager")
    val displayNameAttr = requiredValue("displayName", String.serializer())
    val workspacesLoadedAttr = requiredValue("workspacesLoaded", Boolean.serializer())
    val templatesLoadedAttr = requiredValue("templatesLoaded", Boolean.serializer())
  }

  val serverUrl by serverUrlAttr
  val workspaceManager by workspaceManagerAttr
  val displayName by displayNameAttr
  val workspacesLoaded by workspacesLoadedAttr
  val templatesLoaded by templatesLoadedAttr
}

data class WorkspaceEntity(override val eid: EID) : Entity {
  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val workspaceAttr = requiredTransient<Rd_Workspace>("workspace")
    /**
     * The CASCADE_DELETE_BY ref ties each workspace to one account. TemplateEntity uses the same
     * flag.
     */
    val accountAttr = requiredRef<SpaceAccount>("account", RefFlags.CASCADE_DELETE_BY)
  }

  val workspace by workspaceAttr
}

data class TemplateEntity(override val eid: EID) : Entity {
  companion object : EntityType<TemplateEntity>(TemplateEntity::class, ::TemplateEntity) {
    val nameAttr = requiredValue("name", String.serializer())
    val accountAttr = requiredRef<SpaceAccount>("account", RefFlags.CASCADE_DELETE_BY)
  }

  val name by nameAttr
}

/**
 * Has no attributes, so only its entity id identifies it.
 */
data class WorkspaceUserProfile(override val eid: EID) : Entity {
  companion object : EntityType<WorkspaceUserProfile>(WorkspaceUserProfile::class, ::WorkspaceUserProfile)
}

data class SpaceConnectionStatus(override val eid: EID) : Entity {
  companion object : EntityType<SpaceConnectionStatus>(SpaceConnectionStatus::class, ::SpaceConnectionStatus)
}
