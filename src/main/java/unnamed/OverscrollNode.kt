/*
 * Turns nested-scroll drag left over after a child and its ancestors have scrolled into a damped
 * offset along one axis, shifts the content by that offset during placement, and springs it back
 * to zero when a fling arrives. The node registers itself as the nested-scroll connection through
 * a delegated nestedScrollModifierNode, and it uses its dispatcher to offer each user-input delta
 * and fling to ancestors first, working only with what they leave. Post-scroll grows the offset
 * through applyOffsetDelta, pre-scroll shrinks it when the drag reverses, and the fling callbacks
 * pass the leftover velocity to startRelease, whose animation writes offsetAnimatable until reset
 * clears it. accumulatedDrag holds the raw clamped drag and offsetAnimatable holds the damped
 * value that measure reads. When LocalOverscrollFactory supplies a value, each callback reports
 * nothing consumed and leaves the offset unchanged.
 */
package unnamed

import androidx.compose.animation.core.animate
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScrollModifierNode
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
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Each callback first writes to overscrollFlag whether the offset exceeded threshold before the
 * event is handled. The flag therefore lags the event by one step, and it is written even when an
 * overscroll factory is present.
 */
class OverscrollNode : DelegatingNode(), CompositionLocalConsumerModifierNode, LayoutModifierNode,
    NestedScrollConnection {

    /**
     * Selects the axis for maxOffset, for the delta that is consumed and for the placement shift.
     */
    var isVertical: Boolean = true
    /**
     * When false, user-input scrolls and flings are not dispatched to ancestors, so preConsumed is
     * zero and this node works with the full delta.
     */
    var flingEnabled: Boolean = true
    /**
     * Handed to nestedScrollModifierNode in onAttach. Its dispatch calls reach ancestor
     * connections, and the user-input callbacks run through it before they touch the offset.
     */
    val dispatcher = NestedScrollDispatcher()
    val stateHolder = vm1()
    /**
     * Damped offset in pixels along the main axis. It is read inside the placement block, so each
     * write re-runs placement.
     */
    val offsetAnimatable: MutableFloatState = mutableFloatStateOf(0.0f)
    /**
     * Pixel size of the minimum touch target on the main axis, set by updateBounds. It bounds
     * accumulatedDrag, and the offset shown on screen reaches at most a third of it.
     */
    var maxOffset: Float = 0f

    var density: Density? = null
    var viewConfiguration: ViewConfiguration? = null
    /**
     * Spring-back job started by startRelease. User-input scrolls and flings cancel it so a new
     * gesture takes over the offset. Cancelling it skips the reset at the end of the job, so the
     * offset keeps its last animated value.
     */
    var releaseJob: Job? = null
    var accumulatedDrag: Float = 0f
    /**
     * Measured in pixels. An offset at or below it counts as at rest for the flag, for
     * startRelease and for the pre-scroll and pre-fling branches.
     */
    val threshold = 1f

    override fun onAttach() {
        // Bounds are read before the delegate is attached, so maxOffset is set before any scroll
        // event can reach applyOffsetDelta.
        updateBounds()
        delegate(nestedScrollModifierNode(this, dispatcher))
    }

    override fun onDetach() {
        reset()
    }

    private val Float.easeOut: Double
        get() {
            // Input is clamped to 0..1 and then run through t - t² + t³/3. Its slope, (1 - t)²,
            // starts at 1 and falls to 0, so the curve flattens at t = 1 with the value 1/3. For t
            // = 0.5 the result is 0.5 - 0.25 + 0.0417 ≈ 0.2917.
            val t = max(0f, min(this, 1f)).toDouble()
            return t - t.pow(2.0) + t.pow(3.0) / 3.0
        }

    fun updateBounds() {
        val localDensity = currentValueOf(LocalDensity)
        val localViewConfiguration = currentValueOf(LocalViewConfiguration)
        // maxOffset is recomputed only when density or view configuration changes, so calling this
        // on every measure stays cheap.
        if (localDensity == density && localViewConfiguration == viewConfiguration) return
        density = localDensity
        viewConfiguration = localViewConfiguration
        maxOffset = if (isVertical) {
            with(localDensity) { localViewConfiguration.minimumTouchTargetSize.height.toPx() }
        } else {
            with(localDensity) { localViewConfiguration.minimumTouchTargetSize.width.toPx() }
        }
    }

    // Damps the accumulated delta into a visual offset that eases toward maxOffset
    fun applyOffsetDelta(delta: Float) {
        if (delta == 0f) return
        // accumulatedDrag holds the raw drag clamped to ±maxOffset, not the damped offset
        // shown on screen.
        accumulatedDrag += delta
        accumulatedDrag = accumulatedDrag.coerceIn(-maxOffset, maxOffset)
        // With maxOffset 48 and accumulatedDrag 24, the ratio 0.5 eases to about 0.2917, giving an
        // offset of 14. A full drag of 48 gives 16. The sign restores the direction.
        val offset = accumulatedDrag.sign *
            (min(accumulatedDrag.absoluteValue / maxOffset, 1f).easeOut * maxOffset).toFloat()
        offsetAnimatable.floatValue = offset
    }

    val overscrollFlag: MutableState<Boolean>
        get() = currentValueOf(LocalOverscrollFlag)

    fun startRelease(velocity: Float) {
        // An offset within threshold with no velocity has nothing to animate, so the state is
        // cleared at once. Otherwise any running release is cancelled before a new one starts from
        // the current offset.
        if (offsetAnimatable.floatValue.absoluteValue <= threshold && velocity == 0f) {
            reset()
        } else {
            releaseJob?.cancel()
            releaseJob = coroutineScope.launch {
                // animate runs its default spring from the current offset to 0, using velocity as
                // the starting speed and writing each frame into offsetAnimatable. The reset after
                // it runs only when the animation reaches its end.
                animate(offsetAnimatable.floatValue, 0f, velocity) { value, _ ->
                    offsetAnimatable.floatValue = value
                }
                reset()
            }
        }
    }

    /**
     * Runs after the child has flung. The main-axis velocity left by the child and ancestors is
     * scaled down and starts the release, and the scaled amount is added to the ancestors' share
     * and reported as consumed.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        if (!isAttached) return Velocity.Zero
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(
                LocalOverscrollFactory
            ) != null
        ) {
            Velocity.Zero
        } else {
            releaseJob?.cancel()
            val preConsumed =
                if (flingEnabled) dispatcher.dispatchPostFling(consumed, available) else Velocity.Zero
            val remaining = available - preConsumed
            val vel = if (isVertical) remaining.y else remaining.x
            val ratio = 1.53333f
            // A remaining.y of 1000 gives a releaseVelocity of about 652.2. That is both the
            // spring's starting speed and the main-axis amount reported on top of preConsumed.
            val releaseVelocity = vel / ratio
            startRelease(releaseVelocity)
            preConsumed.plus(
                if (isVertical) {
                    Velocity(
                        0.0f,
                        releaseVelocity
                    )
                } else {
                    Velocity(
                        releaseVelocity,
                        0.0f
                    )
                }
            )
        }
    }

    /**
     * Runs before the child flings. With the offset beyond threshold, the release starts with the
     * leftover main-axis velocity, and part or all of that velocity is claimed so the child flings
     * less or not at all.
     */
    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!isAttached) return Velocity.Zero
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(
                LocalOverscrollFactory
            ) != null
        ) {
            Velocity.Zero
        } else {
            releaseJob?.cancel()
            val preConsumed =
                if (flingEnabled) dispatcher.dispatchPreFling(available) else Velocity.Zero
            val remaining = available - preConsumed
            val vel = if (isVertical) remaining.y else remaining.x
            // Below the threshold only what the dispatcher took is reported.
            if (offsetAnimatable.floatValue.absoluteValue > threshold) {
                // A velocity with the same sign as the offset claims the whole leftover main-axis
                // velocity, so the child gets none of it.
                if (vel.sign == offsetAnimatable.floatValue.sign) {
                    startRelease(vel)
                    preConsumed.plus(
                        if (isVertical) {
                            Velocity(
                                0.0f,
                                remaining.y
                            )
                        } else {
                            Velocity(
                                remaining.x,
                                0.0f
                            )
                        }
                    )
                } else {
                    // An opposing velocity claims only a share. A remaining.y of -800 reports
                    // about -375 consumed and leaves about -425 for the child, while the spring
                    // still starts at the full -800.
                    val ratio = 2.13333f
                    startRelease(vel)
                    preConsumed.plus(
                        if (isVertical) {
                            Velocity(
                                0.0f,
                                remaining.y / ratio
                            )
                        } else {
                            Velocity(
                                remaining.x / ratio,
                                0.0f
                            )
                        }
                    )
                }
            } else {
                preConsumed
            }
        }
    }

    /**
     * Runs after the child has scrolled. For user input, whatever ancestors leave on the main axis
     * grows the offset, and the whole main-axis available amount is reported as consumed. Other
     * sources go to ancestors, and their answer is returned unchanged.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (!isAttached) return Offset.Zero
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(
                LocalOverscrollFactory
            ) !== null
        ) {
            Offset.Zero
        } else if (source == NestedScrollSource.UserInput) {
            releaseJob?.cancel()
            val preConsumed =
                if (flingEnabled) dispatcher.dispatchPostScroll(consumed, available, source) else Offset.Zero
            val delta = available - preConsumed
            // The main axis is picked by isVertical.
            applyOffsetDelta(
                if (isVertical) delta.y else delta.x
            )
            if (isVertical) {
                Offset(
                    preConsumed.x,
                    available.y
                )
            } else {
                Offset(
                    available.x,
                    preConsumed.y
                )
            }
        } else {
            dispatcher.dispatchPostScroll(consumed, available, source)
        }
    }

    /**
     * Runs before the child scrolls, so a drag that reverses an existing offset is taken here and
     * shrinks the offset before the child can move. Non-user sources are only forwarded to
     * ancestors.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!isAttached) return Offset.Zero
        val before = offsetAnimatable.floatValue.absoluteValue > threshold
        if (overscrollFlag.value != before) {
            overscrollFlag.value = before
        }
        return if (currentValueOf(
                LocalOverscrollFactory
            ) !== null
        ) {
            Offset.Zero
        } else if (source == NestedScrollSource.UserInput) {
            releaseJob?.cancel()
            val preConsumed =
                if (flingEnabled) dispatcher.dispatchPreScroll(available, source) else Offset.Zero
            val delta = available - preConsumed
            val offsetDelta = if (isVertical) delta.y else delta.x
            // At rest, or when moving in the same direction, the offset is not grown here. It
            // grows in onPostScroll after the child has scrolled.
            if (offsetAnimatable.floatValue.absoluteValue <= threshold ||
                offsetDelta.sign == accumulatedDrag.sign
            ) {
                preConsumed
            } else if (offsetDelta.sign == accumulatedDrag.sign) {
                applyOffsetDelta(offsetDelta)
                if (isVertical) {
                    Offset(
                        preConsumed.x,
                        available.y
                    )
                } else {
                    Offset(
                        available.x,
                        preConsumed.y
                    )
                }
            } else {
                // A delta opposite to the offset pulls it back. If the delta reaches the
                // accumulated amount, exactly -accumulatedDrag is consumed and the offset resets.
                // For example, accumulatedDrag 30 and delta -50 consume -30 and leave -20.
                val consumedDelta = if (accumulatedDrag.absoluteValue <= offsetDelta.absoluteValue) {
                    -accumulatedDrag
                } else {
                    offsetDelta
                }
                if (accumulatedDrag.absoluteValue <= offsetDelta.absoluteValue) {
                    // Clears the offset at once instead of easing the remainder. This also writes
                    // false to the flag, and the excess delta passes on to the child in the same
                    // event.
                    reset()
                } else {
                    applyOffsetDelta(consumedDelta)
                }
                // consumedDelta is added only on the main axis. The cross axis reports just what
                // ancestors took.
                if (isVertical) {
                    Offset(
                        preConsumed.x,
                        preConsumed.y + consumedDelta
                    )
                } else {
                    Offset(
                        preConsumed.x + consumedDelta,
                        preConsumed.y
                    )
                }
            }
        } else {
            dispatcher.dispatchPreScroll(available, source)
        }
    }

    /**
     * Returns the node to rest. It is called on detach, when a release finishes or needs no
     * animation, and when a reverse drag cancels the whole offset.
     */
    fun reset() {
        offsetAnimatable.floatValue = 0f
        accumulatedDrag = 0f
        // The offset and accumulated drag are cleared even when the node is detached. Only the
        // flag write is skipped.
        if (!isAttached) return
        overscrollFlag.value = false
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Bounds are refreshed on each measure so a new density or view configuration takes
        // effect before placement.
        updateBounds()
        // The layout takes the child's own size, so the offset shifts content inside unchanged
        // bounds. A value of 14.4 rounds to a 14 px shift down or right, and a negative value
        // shifts up or left.
        val placeable = measurable.measure(constraints)
        return layout(
            placeable.width,
            placeable.height,
        ) {
            val offset = offsetAnimatable.floatValue.roundToInt()
            if (isVertical) placeable.place(0, offset) else placeable.place(offset, 0)
        }
    }
}
