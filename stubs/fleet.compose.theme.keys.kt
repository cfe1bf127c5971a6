// Stand-in for the host's text styles.
package fleet.compose.theme.keys

object TextStyleKeys {
  const val header1 = "header1"
}
