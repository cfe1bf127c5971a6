// Stand-in for Compose's units: plain numbers.
package androidx.compose.ui.unit

/**
 * Gives the plain Int; Compose returns a Dp.
 */
val Int.dp get() = this
