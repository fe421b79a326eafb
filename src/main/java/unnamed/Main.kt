/*
 * Opens a desktop window showing a live overscroll flag above a sideways strip of 20 boxes and a
 * vertical list of 50 rows. One MutableState per window is passed down through
 * LocalOverscrollFlag, so the OverscrollNode behind each OverscrollElement can write it, while the
 * status text reads it and recomposes on each change.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Overscroll") {
        // Remembered so that recomposition keeps the one state object the nodes write to.
        val overscrolled = remember { mutableStateOf(false) }
        CompositionLocalProvider(LocalOverscrollFlag provides overscrolled) {
            Column(Modifier.background(Color.White).padding(8.dp)) {
                BasicText("overscrolled: ${overscrolled.value}")
                // The element comes before horizontalScroll, as OverscrollElement's usage
                // requires, and isVertical = false puts it on the x axis.
                Row(Modifier.then(OverscrollElement(isVertical = false)).horizontalScroll(rememberScrollState())) {
                    repeat(20) {
                        Box(Modifier.padding(4.dp).size(64.dp).background(Color(0xFF90CAF9))) { BasicText("$it") }
                    }
                }
                Column(Modifier.then(OverscrollElement(isVertical = true)).verticalScroll(rememberScrollState())) {
                    repeat(50) {
                        BasicText("Row $it", Modifier.padding(bottom = 2.dp).fillMaxWidth().background(Color(0xFFE0E0E0)).padding(12.dp))
                    }
                }
            }
        }
    }
}
