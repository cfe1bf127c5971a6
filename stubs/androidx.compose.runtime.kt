// Stand-in for Compose's annotation.
package androidx.compose.runtime

annotation class Composable
