/*
 * Supplies rhizomedb, through EntityTypeProvider, with the seven entity types of this plugin,
 * including AddAccountDialog from the view package and SpaceSharedStatus.
 */
package fleet.plugins.space

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.plugins.space.view.AddAccountDialog

object SpaceEntitiesEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> =
    listOf(
      SpaceAccount,
      WorkspaceEntity,
      WorkspaceUserProfile,
      TemplateEntity,
      SpaceConnectionStatus,
      AddAccountDialog,
      SpaceSharedStatus
    )
}
