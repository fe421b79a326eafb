package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.ModifierNodeElement
import kotlin.math.roundToInt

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

/** The placement: the child stands at the offset along the node's axis. */
class c(
    @Suppress("UNUSED_PARAMETER") id: Int,
    private val placeable: Placeable,
    private val node: OverscrollNode,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        val offset = node.offsetAnimatable.floatValue.roundToInt()
        with(scope) {
            if (node.isVertical) placeable.place(0, offset) else placeable.place(offset, 0)
        }
    }
}
