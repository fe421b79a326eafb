/*
 * Tests overscroll end to end. Each test composes a 100 dp box around a scrolling Column or Row of
 * 30 items of 100 dp, with OverscrollElement ahead of the scroll modifier, then injects touches
 * and reads where the first item stands. The scroll state, the flag and the attached switch are
 * fields shared by show() and the assertions, so each test calls show() first and then drives
 * touch(), holdPastTop() and the clock.
 */
package unnamed

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.OverscrollFactory
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Drives the node as a layout holds it: through OverscrollElement, with touch input. */
class OverscrollTest {
    /**
     * The rule's mainClock lets tests stop automatic frames and sample an animation partway
     * through.
     */
    @get:Rule
    val rule = createComposeRule()

    /**
     * Held by the test rather than remembered, so scrolled() and dispatchRawDelta reach the same
     * state the composition scrolls.
     */
    private val scroll = ScrollState(0)
    private val flag = mutableStateOf(false)
    /**
     * Snapshot-backed, so setting it to false recomposes the content without the element.
     */
    private var attached by mutableStateOf(true)

    /**
     * Density is in px per dp, so a density of 2 doubles every dp size in pixels; platform stands
     * in for LocalOverscrollFactory.
     */
    private fun show(isVertical: Boolean = true, density: Float = 1f, platform: OverscrollFactory? = null) =
        rule.setContent {
            CompositionLocalProvider(
                LocalDensity provides Density(density),
                LocalOverscrollFactory provides platform,
                LocalOverscrollFlag provides flag,
            ) {
                val node = if (attached) Modifier.then(OverscrollElement(isVertical)) else Modifier
                Box(Modifier.size(100.dp).testTag("box")) {
                    // 30 items of 100 dp in a 100 dp box leave 2900 dp to scroll, so at scroll 0
                    // only the start edge can be overscrolled.
                    val items = @Composable { repeat(30) { Box(Modifier.size(100.dp).testTag("item$it")) } }
                    if (isVertical) Column(node.verticalScroll(scroll)) { items() } else Row(node.horizontalScroll(scroll)) { items() }
                }
            }
        }

    private fun touch(block: TouchInjectionScope.() -> Unit) = rule.onNodeWithTag("box").performTouchInput(block)

    /** Where the first item stands: the overscroll offset while the scroll is 0. */
    private fun offset() = rule.onNodeWithTag("item0").fetchSemanticsNode().positionInRoot

    /**
     * runOnIdle waits for pending frames and recompositions before reading the state.
     */
    private fun scrolled() = rule.runOnIdle { scroll.value }

    private fun overscrolled() = rule.runOnIdle { flag.value }

    /** Holds a drag of 200 px down from the middle: past maxOffset (48 dp) however the slop falls. */
    private fun holdPastTop() = touch { down(center); moveBy(Offset(0f, 100f)); moveBy(Offset(0f, 100f)) }

    /**
     * At density 1, 48 dp is 48 px, so the expected shift is 16 px, even though the drag runs 200
     * px.
     */
    @Test
    fun dragPastTheEdgeShiftsTheContentByAtMostAThirdOfMaxOffset() {
        show()
        holdPastTop()
        assertEquals(48f / 3, offset().y, 0.01f)
        assertEquals(0, scrolled())
    }

    /**
     * Dragging back first shrinks the offset while the scroll stays 0; the further 100 px then
     * scrolls, and item0 sits at minus the scroll value, which shows the offset is gone.
     */
    @Test
    fun draggingBackPullsTheOffsetInThenScrolls() {
        show()
        holdPastTop()
        touch { moveBy(Offset(0f, -20f)) }
        assertTrue(offset().y in 0.5f..15.9f)
        assertEquals(0, scrolled())
        touch { moveBy(Offset(0f, -100f)) }
        assertEquals(72, scrolled())
        assertEquals(-72f, offset().y)
    }

    @Test
    fun releaseAnimatesBackToZeroAndAFlingIntoTheEdgeBounces() {
        show()
        holdPastTop()
        // Frames stop advancing on their own, so the release animation can be seen 48 ms in, still
        // between 0 and its start.
        rule.mainClock.autoAdvance = false
        touch { up() }
        rule.mainClock.advanceTimeBy(48)
        assertTrue(offset().y in 0.5f..15.5f)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        assertEquals(0f, offset().y)

        // Scrolling to 100 first gives the quick swipe down room to build speed, so the fling
        // reaches the top edge while still moving.
        rule.runOnIdle { scroll.dispatchRawDelta(100f) }
        rule.mainClock.autoAdvance = false
        touch { swipeDown(top, bottom, durationMillis = 50) }
        var most = 0f
        // The highest offset is tracked over 20 frames, because the bounce rises and falls within
        // them.
        repeat(20) {
            rule.mainClock.advanceTimeByFrame()
            most = maxOf(most, offset().y)
        }
        assertTrue("the bounce left 0: $most", most > 1f)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        assertEquals(0f, offset().y)
        assertEquals(0, scrolled())
    }

    @Test
    fun flagIsTrueWhileOverscrolledAndFalseAfterRelease() {
        show()
        holdPastTop()
        assertTrue(overscrolled())
        touch { up() }
        rule.waitForIdle()
        assertEquals(false, overscrolled())
    }

    /**
     * With a platform factory provided, the test expects the node neither to shift the content nor
     * to set the flag.
     */
    @Test
    fun aPlatformOverscrollKeepsTheContentInPlace() {
        show(platform = PassThroughOverscroll)
        holdPastTop()
        assertEquals(0f, offset().y)
        assertEquals(false, overscrolled())
    }

    @Test
    fun horizontalShiftsAlongX() {
        show(isVertical = false)
        touch { down(center); moveBy(Offset(100f, 0f)); moveBy(Offset(100f, 0f)) }
        assertEquals(Offset(48f / 3, 0f), offset())
    }

    /**
     * At density 2, 48 dp is 96 px, so a third is 32 px.
     */
    @Test
    fun maxOffsetFollowsTheDensity() {
        show(density = 2f)
        holdPastTop()
        assertEquals(2 * 48f / 3, offset().y, 0.01f)
    }

    @Test
    fun detachingWhileOverscrolledClearsTheFlag() {
        show()
        holdPastTop()
        assertTrue(overscrolled())
        // Removing the element while the flag is true tests that the flag is cleared when the node
        // goes.
        attached = false
        rule.waitForIdle()
        assertEquals(false, overscrolled())
    }

    /** A platform overscroll that only passes scrolls and flings on. */
    private data object PassThroughOverscroll : OverscrollFactory {
        /**
         * Never in progress; hands each delta and velocity on unchanged to performScroll and
         * performFling.
         */
        override fun createOverscrollEffect() = object : OverscrollEffect {
            override val isInProgress = false
            override fun applyToScroll(delta: Offset, source: NestedScrollSource, performScroll: (Offset) -> Offset) =
                performScroll(delta)
            override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
                performFling(velocity)
            }
        }
    }
}
