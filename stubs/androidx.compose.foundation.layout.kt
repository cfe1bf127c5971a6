// Stand-in for Compose layouts: content runs in order.
package androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

enum class Arrangement { End }

object ColumnScope

class PaddingValues(start: Int, val top: Int, end: Int, val bottom: Int) {
  fun calculateTopPadding() = top
  fun calculateBottomPadding() = bottom
}

fun Column(modifier: Modifier, propagateMinConstraints: Boolean, content: ColumnScope.() -> Unit) = ColumnScope.content()

fun Box(content: () -> Unit) = content()

fun Row(modifier: Modifier, horizontalArrangement: Arrangement, verticalAlignment: Alignment, content: () -> Unit) = content()

fun Spacer(modifier: Modifier) {}

/**
 * Returns the modifier unchanged; Compose's fillMaxWidth adds a width constraint.
 */
fun Modifier.fillMaxWidth() = this

fun Modifier.height(height: Int) = this

fun Modifier.size(size: Int) = this
