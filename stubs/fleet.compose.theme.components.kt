// Stand-in for the host's UI components: they record text, buttons and fields.
package fleet.compose.theme.components

import androidx.compose.foundation.layout.PaddingValues
import noria.Item
import noria.StateCell
import noria.emit

data class Decorations(val height: Int, val minHeight: Int, val contentPadding: PaddingValues)

data class ButtonStyle(val decorations: Decorations)

fun smallPrimaryButtonStyle() = ButtonStyle(Decorations(24, 24, PaddingValues(8, 2, 8, 2)))

fun UiText(text: String, textStyle: String? = null) = emit(Item(text))

fun Button(text: String, onClick: () -> Unit) = emit(Item(text, onClick = onClick))

fun TextField(label: String, value: StateCell<String>) = emit(Item(label, value))

fun HorizontalSeparator() {}

object MenuItem {
  class Action(val name: String, val onClick: () -> Unit)
}

fun Menu(items: List<MenuItem.Action>) = items.forEach { Button(it.name, it.onClick) }
