// Stand-in for the host's icons: the word a button shows.
package fleet.frontend.icons

object IconKeys {
  const val codecanvas = "codecanvas"
  const val add = "Add"
  const val close = "Close"
  const val moreHorizontal = "More"
}
