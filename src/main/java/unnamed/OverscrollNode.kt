package unnamed

import androidx.compose.animation.core.animate
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign

class OverscrollNode : DelegatingNode(), CompositionLocalConsumerModifierNode, LayoutModifierNode, jj0 {

    var isVertical: Boolean = true
    var flingEnabled: Boolean = true
    val flingDecay = e3()
    val stateHolder = vm1()
    val offsetAnimatable: MutableFloatState = mutableFloatStateOf(0.0f)
    var maxOffset: Float = 0f

    var density: Density? = null
    var scrollConfig: ViewConfiguration? = null
    var flingJob: Job? = null
    var velocity: Float = 0f
    val threshold = 1f

    override fun onAttach() {
        updateBounds()
        delegate(jx0(this, flingDecay))
    }

    override fun onDetach() {
        reset()
    }

    /**
     * Eases with slope (1-t)^2, flat at t = 1. It tops out at 1/3 there, so the offset never
     * exceeds maxOffset / 3. At t = 0.5 it gives about 0.29.
     */
    private val Float.sineOut: Double
        get() {
            val t = max(0f, min(this, 1f)).toDouble()
            return t - t.pow(2.0) + t.pow(3.0) / 3.0
        }

    fun updateBounds() {
        val localDensity = currentValueOf(LocalDensity)
        val localScrollConfig = currentValueOf(LocalViewConfiguration)
        // maxOffset is recomputed only when density or scroll config changes, so calling this on
        // every measure stays cheap.
        if (localDensity == density && localScrollConfig == scrollConfig) return
        density = localDensity
        scrollConfig = localScrollConfig
        maxOffset = if (isVertical) {
            with(localDensity) { localScrollConfig.minimumTouchTargetSize.height.toPx() }
        } else {
            with(localDensity) { localScrollConfig.minimumTouchTargetSize.width.toPx() }
        }
    }

    // Damps the accumulated delta into a visual offset that eases toward maxOffset
    fun applyOffsetDelta(delta: Float) {
        // A zero delta would only re-post the same offset.
        if (delta == 0f) return
        // velocity holds the raw accumulated drag clamped to ±maxOffset, not the damped offset
        // shown on screen.
        velocity += delta
        velocity = velocity.coerceIn(-maxOffset, maxOffset)
        val offset = velocity.sign *
            (min(velocity.absoluteValue / maxOffset, 1f).sineOut * maxOffset).toFloat()
        offsetAnimatable.floatValue = offset
    }

    val overscrollFlag: MutableState<Boolean>
        get() = currentValueOf(LocalOverscrollFlag)

    fun startRelease(velocity: Float) {
        // At rest with no velocity the offset snaps to zero instead of launching a job.
        if (offsetAnimatable.floatValue.absoluteValue <= threshold && velocity == 0f) {
            reset()
        } else {
            // The previous job is cancelled first so only one job ever drives offsetAnimatable.
            flingJob?.cancel()
            flingJob = coroutineScope.launch {
                animate(offsetAnimatable.floatValue, 0f, velocity) { value, _ -> offsetAnimatable.floatValue = value }
                reset()
            }
        }
    }

    override suspend fun u0(scroll: Long, flingVelocity: Long): c12? {
        if (!isAttached) return c12(0L)
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        // The flag is written only when it changes, so readers are not notified on every event.
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(LocalOverscrollFactory) != null) {
            // While this local is present nothing is consumed.
            mk0.o()
            null
        } else {
            flingJob?.cancel()
            val preConsumed = if (flingEnabled) flingDecay.b(scroll, flingVelocity).a else 0L
            val remaining = c12.d(flingVelocity, preConsumed)
            val vel = if (isVertical) c12.c(remaining) else c12.b(remaining)
            // The main-axis velocity is scaled down before release and reported as consumed. For
            // example, 1533.33 becomes 1000.
            val ratio = 1.53333f
            val releaseImmediately = vel / ratio
            startRelease(releaseImmediately)
            c12(
                c12.e(
                    preConsumed,
                    if (isVertical) {
                        g60.i(
                            0.0f,
                            releaseImmediately
                        )
                    } else {
                        g60.i(
                            releaseImmediately,
                            0.0f
                        )
                    }
                )
            )
        }
    }

    override suspend fun b0(flingVelocity: Long): c12? {
        if (!isAttached) return c12(0L)
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(LocalOverscrollFactory) != null) {
            mk0.o()
            null
        } else {
            flingJob?.cancel()
            val preConsumed =
                if (flingEnabled) flingDecay.d(flingVelocity).a else 0L
            val remaining = c12.d(flingVelocity, preConsumed)
            val vel = if (isVertical) c12.c(remaining) else c12.b(remaining)
            // Below the threshold only what flingDecay took is reported.
            if (offsetAnimatable.floatValue.absoluteValue > threshold) {
                // A fling in the offset's direction has all of its main-axis remainder reported
                // consumed.
                if (vel.sign == offsetAnimatable.floatValue.sign) {
                    startRelease(vel)
                    c12(
                        c12.e(
                            preConsumed,
                            if (isVertical) {
                                g60.i(
                                    0.0f,
                                    c12.c(remaining)
                                )
                            } else {
                                g60.i(
                                    c12.b(remaining),
                                    0.0f
                                )
                            }
                        )
                    )
                } else {
                    // Against the offset, only remaining / 2.13333 is reported consumed, so the
                    // rest reaches others. For example, 2133.33 becomes 1000.
                    val ratio = 2.13333f
                    startRelease(vel)
                    c12(
                        c12.e(
                            preConsumed,
                            if (isVertical) {
                                g60.i(
                                    0.0f,
                                    c12.c(remaining) / ratio
                                )
                            } else {
                                g60.i(
                                    c12.b(remaining) / ratio,
                                    0.0f
                                )
                            }
                        )
                    )
                }
            } else {
                c12(preConsumed)
            }
        }
    }

    override fun K(source: Int, available: Long, preFling: Long): Long {
        if (!isAttached) return 0L
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(LocalOverscrollFactory) !== null) {
            mk0.o()
            0L
        } else if (source == 1) {
            flingJob?.cancel()
            val preConsumed = if (flingEnabled) flingDecay.c(source, available, preFling) else 0L
            val delta = sy0.d(preFling, preConsumed)
            // Low 32 bits carry y and high bits carry x, so the main axis is picked by isVertical.
            applyOffsetDelta(
                Float.fromBits((if (isVertical) delta and 0xffffffffL else delta shr 32).toInt())
            )
            // Two floats packed as (x shl 32) or y
            if (isVertical) {
                val x = Float.fromBits((preConsumed shr 32).toInt())
                val y = Float.fromBits((preFling and 0xffffffffL).toInt())
                (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
            } else {
                val x = Float.fromBits((preFling shr 32).toInt())
                val y = Float.fromBits((preConsumed and 0xffffffffL).toInt())
                (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
            }
        } else {
            flingDecay.c(source, available, preFling)
        }
    }

    override fun m0(source: Int, available: Long): Long {
        if (!isAttached) return 0L
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(LocalOverscrollFactory) !== null) {
            mk0.o()
            0L
        } else if (source == 1) {
            flingJob?.cancel()
            val preConsumed = if (flingEnabled) flingDecay.e(source, available) else 0L
            val delta = sy0.d(available, preConsumed)
            val offsetDelta =
                Float.fromBits((if (isVertical) delta and 0xffffffffL else delta shr 32).toInt())
            // At rest, or when moving in the same direction, the offset is not grown here. It
            // grows in K after the child has scrolled.
            if (offsetAnimatable.floatValue.absoluteValue <= threshold ||
                offsetDelta.sign == velocity.sign
            ) {
                preConsumed
            } else if (offsetDelta.sign == velocity.sign) {
                applyOffsetDelta(offsetDelta)
                if (isVertical) {
                    val x = Float.fromBits((preConsumed shr 32).toInt())
                    val y = Float.fromBits((available and 0xffffffffL).toInt())
                    (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
                } else {
                    val x = Float.fromBits((available shr 32).toInt())
                    val y = Float.fromBits((preConsumed and 0xffffffffL).toInt())
                    (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
                }
            } else {
                // A delta opposite to the offset pulls it back. If the delta reaches the
                // accumulated amount, exactly -velocity is consumed and the offset resets. For
                // example, velocity 30 and delta -50 consume -30 and leave -20.
                val absDelta: Float = if (velocity.absoluteValue <= offsetDelta.absoluteValue) {
                    -velocity
                } else {
                    offsetDelta
                }
                if (velocity.absoluteValue <= offsetDelta.absoluteValue) {
                    reset()
                } else {
                    applyOffsetDelta(absDelta)
                }
                if (isVertical) {
                    val x = Float.fromBits((preConsumed shr 32).toInt())
                    val y = Float.fromBits((preConsumed and 0xffffffffL).toInt()) + absDelta
                    (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
                } else {
                    val x = Float.fromBits((preConsumed shr 32).toInt()) + absDelta
                    val y = Float.fromBits((preConsumed and 0xffffffffL).toInt())
                    (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
                }
            }
        } else {
            flingDecay.e(source, available)
        }
    }

    fun reset() {
        offsetAnimatable.floatValue = 0f
        velocity = 0f
        // The offset and velocity are cleared even when the node is detached. Only the flag write
        // is skipped.
        if (!isAttached) return
        overscrollFlag.value = false
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Bounds are refreshed on each measure so a new density or scroll config takes effect
        // before placement.
        updateBounds()
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            val offset = offsetAnimatable.floatValue.roundToInt()
            if (isVertical) placeable.place(0, offset) else placeable.place(offset, 0)
        }
    }
}
