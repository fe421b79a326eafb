package unnamed

import androidx.compose.animation.core.animate
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.ModifierNodeElement
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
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
val LocalOverscrollFlag = compositionLocalOf<s11> { mutableStateOf(false) }

/** The release: springs the offset back to 0, starting at [velocity], then resets the node. */
class zr0(
    private val node: OverscrollNode,
    private val velocity: Float,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
    @Suppress("UNUSED_PARAMETER") arity: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        animate(node.offsetAnimatable.g(), 0f, velocity) { value, _ -> node.offsetAnimatable.h(value) }
        node.reset()
    }
}

/** The placement: the child stands at the offset along the node's axis. */
class c(
    @Suppress("UNUSED_PARAMETER") id: Int,
    private val placeable: Placeable,
    private val node: OverscrollNode,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        val offset = node.offsetAnimatable.g().roundToInt()
        with(scope) {
            if (node.isVertical) placeable.place(0, offset) else placeable.place(offset, 0)
        }
    }
}
