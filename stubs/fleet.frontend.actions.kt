// Stand-in for the host's reported action ids.
package fleet.frontend.actions

import fleet.kernel.plugins.ContributionScope

object ReportedActions : LinkedHashSet<String>() {
  fun registerActionId(id: String) = add(id)
}

fun ContributionScope.reportedActions(f: ReportedActions.() -> Unit) = ReportedActions.f()
