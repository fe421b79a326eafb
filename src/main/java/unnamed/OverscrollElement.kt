package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.ModifierNodeElement

/** Puts an [OverscrollNode] before a scrollable: `Modifier.then(OverscrollElement(...)).verticalScroll(...)`. */
data class OverscrollElement(
    val isVertical: Boolean = true,
    val flingEnabled: Boolean = true,
) : ModifierNodeElement<OverscrollNode>() {
    override fun create() = OverscrollNode().also { update(it) }

    override fun update(node: OverscrollNode) {
        node.isVertical = isVertical
        node.flingEnabled = flingEnabled
    }
}

/** The overscroll flag, provided by the app and written by the node. */
val LocalOverscrollFlag = compositionLocalOf<MutableState<Boolean>> { mutableStateOf(false) }

/** What the node holds as stateHolder; nothing reads it. */
class vm1
