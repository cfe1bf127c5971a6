// Stand-in for Compose's modifier and alignment.
package androidx.compose.ui

object Modifier

enum class Alignment { CenterVertically }
