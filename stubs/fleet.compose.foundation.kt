// Stand-in for the host's UI modifiers.
package fleet.compose.foundation

import androidx.compose.ui.Modifier

fun Modifier.nonFocusable() = this
