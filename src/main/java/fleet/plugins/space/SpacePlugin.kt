/*
 * Entry point the host loads: it registers one SpaceAPI instance, holding an account service built
 * on the plug-in scope, then entity types, the connector and the action ids.
 */
package fleet.plugins.space

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.space.actions.registerSpaceActionIds

/** The plug-in's start, loaded by the host. */
class SpacePlugin : Plugin {
  override fun ContributionScope.load(pluginScope: PluginScope) {
    registerApi(SpaceAPI, SpaceAPI(SpaceAccountService(pluginScope)))
    registerEntityTypes(SpaceEntitiesEntityTypeProvider)
    registerConnector()
    registerSpaceActionIds()
  }
}

class SpaceAPI(val accountService: SpaceAccountService) {
  /**
   * The empty companion is the key object: passing SpaceAPI itself to registerApi and getApi
   * resolves to it.
   */
  companion object
}
