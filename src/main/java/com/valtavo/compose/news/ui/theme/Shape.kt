/*
 * Defines the app's Material shape set and a themed card wrapper. MyCard reads the system
 * dark-mode flag. In dark mode it adds a shadow and drops the border. In light mode it draws a 1
 * dp outline that stays solid to 80% of the height, then fades to transparent at the bottom.
 * Clicks pass through a clickable with no press indication, throttled by a remembered timestamp.
 */
package com.valtavo.compose.news.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtavo.compose.news.utils.advancedShadow

/**
 * Small and medium corners round by 4 dp, and large stays square. MyCard sets its own 20 dp shape
 * instead.
 */
val shapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(0.dp)
)

@Composable
fun MyCard(
    modifier: Modifier,
    click: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val isDark = isSystemInDarkTheme()
    val cardModifier = if (isDark) {
        modifier.advancedShadow(Color(0xFF0C1F44), 0.5f, 20.dp, 4.dp, 1.dp, 1.dp)
    } else modifier

    val interactionSource = remember { MutableInteractionSource() }
    // Remembered so the throttle survives recomposition. A start of 0 lets the first click
    // through.
    var lastClickTime by remember { mutableStateOf(0L) }
    Card(
        modifier = cardModifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = true,
                onClick = {
                    // Ignore clicks within 2 seconds of the last accepted one.
                    val timeMillis = System.currentTimeMillis()
                    if (timeMillis - 2000 >= lastClickTime) {
                        // If the last accepted click was at 10,000, a click at 11,500 gives 9,500
                        // < 10,000 and is ignored, while one at 12,000 gives 10,000 ≥ 10,000 and
                        // runs.
                        click()
                        // Updated only for accepted clicks, so ignored taps don't extend the
                        // window.
                        lastClickTime = timeMillis
                    }
                },
            ), shape = RoundedCornerShape(20.dp),
        border = if (isDark) null else BorderStroke(
            1.dp,
            Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to MaterialTheme.colorScheme.outline,
                    0.8f to MaterialTheme.colorScheme.outline,
                    1.0f to Color.Transparent,
                )
            )
        ),
        content = content
    )
}
