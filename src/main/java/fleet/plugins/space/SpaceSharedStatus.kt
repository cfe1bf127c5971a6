/*
 * Declares a database entity that records whether a Space id is shared. Its three attributes are
 * all required, and the properties read them through the companion's attribute definitions.
 */
package fleet.plugins.space

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import kotlinx.serialization.builtins.serializer

/**
 * Shared flag for a Space instance, bound to a [SpaceAccount] and deleted together with it.
 */
data class SpaceSharedStatus(override val eid: EID) : Entity {
  companion object : EntityType<SpaceSharedStatus>(SpaceSharedStatus::class, ::SpaceSharedStatus) {
    /**
     * Unique indexing allows at most one status entity per Space id.
     */
    val spaceIdAttr = requiredValue("spaceId", String.serializer(), Indexing.UNIQUE)
    val accountAttr = requiredRef<SpaceAccount>("account", RefFlags.CASCADE_DELETE_BY)
    val sharedAttr = requiredValue("shared", Boolean.serializer())
  }

  val spaceId by spaceIdAttr
  val account by accountAttr
  val shared by sharedAttr
}
