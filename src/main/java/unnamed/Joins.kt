// The short names that OverscrollNode.kt calls, joined to Compose Multiplatform desktop and
// kotlinx.coroutines. Offsets and velocities travel as a Long: x in the high 32 bits, y in the low.
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScrollModifierNode
import androidx.compose.ui.unit.Velocity

private fun sourceOf(source: Int) = if (source == 1) NestedScrollSource.UserInput else NestedScrollSource.SideEffect
private fun NestedScrollSource.code() = if (this == NestedScrollSource.UserInput) 1 else 2
private fun Long.toVelocity() = Offset(this).let { Velocity(it.x, it.y) }
private fun Velocity.packed() = g60.i(x, y)

interface jj0 : NestedScrollConnection {
    fun m0(source: Int, available: Long): Long
    fun K(source: Int, available: Long, preFling: Long): Long
    suspend fun b0(flingVelocity: Long): c12?
    suspend fun u0(scroll: Long, flingVelocity: Long): c12?

    override fun onPreScroll(available: Offset, source: NestedScrollSource) =
        Offset(m0(source.code(), available.packedValue))

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource) =
        Offset(K(source.code(), consumed.packedValue, available.packedValue))

    override suspend fun onPreFling(available: Velocity) =
        b0(available.packed())?.a?.toVelocity() ?: Velocity.Zero

    override suspend fun onPostFling(consumed: Velocity, available: Velocity) =
        u0(consumed.packed(), available.packed())?.a?.toVelocity() ?: Velocity.Zero
}

typealias e3 = NestedScrollDispatcher

fun e3.e(source: Int, available: Long) = dispatchPreScroll(Offset(available), sourceOf(source)).packedValue
fun e3.c(source: Int, consumed: Long, available: Long) =
    dispatchPostScroll(Offset(consumed), Offset(available), sourceOf(source)).packedValue
suspend fun e3.b(consumed: Long, available: Long) =
    c12(dispatchPostFling(consumed.toVelocity(), available.toVelocity()).packed())
suspend fun e3.d(available: Long) = c12(dispatchPreFling(available.toVelocity()).packed())

fun jx0(connection: NestedScrollConnection, dispatcher: NestedScrollDispatcher?) =
    nestedScrollModifierNode(connection, dispatcher)

class c12(val a: Long) {
    companion object {
        fun b(velocity: Long) = Offset(velocity).x
        fun c(velocity: Long) = Offset(velocity).y
        fun d(first: Long, second: Long) = sy0.d(first, second)
        fun e(first: Long, second: Long) = (Offset(first) + Offset(second)).packedValue
    }
}

object sy0 {
    fun d(first: Long, second: Long) = (Offset(first) - Offset(second)).packedValue
}

object g60 {
    fun i(x: Float, y: Float) = Offset(x, y).packedValue
}

object mk0 {
    fun o() = Offset.Zero
}

class vm1
