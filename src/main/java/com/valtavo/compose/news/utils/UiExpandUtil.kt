/*
 * Builds Compose pieces for an app bar: a square icon button drawn with two opposite offset
 * shadows under a gradient fill, a bar that places that button on the left and optionally on the
 * right with a centered title, and helpers mapping a country code to a flag drawable. VpnAppBar
 * calls MyIconButton, which relies on advancedShadow to draw its shadows. Each bar button keeps
 * its own remembered click timestamp to drop repeated taps.
 */
package com.valtavo.compose.news.utils

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.speed.vpn.compose.R
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.ui.theme.secondaryColor

/**
 * Layers a 40dp rounded square and a centered icon in a Box; the 23dp padding leaves room around
 * the square for shadows that reach about 10dp offset plus 10dp blur past its edges.
 */
@Composable
fun MyIconButton(modifier: Modifier,@DrawableRes leftImage: Int) {
    // Assigned exactly once in either theme branch below, so the vals can stay uninitialized at
    // declaration.
    val shadowColor: Color
    val backgroundBrush: List<Color>
    val shadowColor2: Color
    if (isSystemInDarkTheme()){
        shadowColor = Color(0xFF60C0FF)
        shadowColor2 = Color(0xFF00101B)
        backgroundBrush = listOf(Color(0xFF195982),Color(0xFF063A5C))
    }else{
        shadowColor = Color.White
        shadowColor2 = secondaryColor
        backgroundBrush = listOf(Color.White,Color(0XFFE6F2FA))
    }
    // Modifiers draw in chain order, so the upper-left shadow, then the lower-right shadow, then
    // the gradient square are painted over one another.
    Box(
        modifier = modifier.padding(23.dp), // Adjust padding to position icon
        contentAlignment = Alignment.Center
    ) {
        // Rectangle with rounded corners
        Spacer(
            modifier = Modifier
                .size(40.dp) // Extend rectangle outside the icon
                .advancedShadow(
                    shadowColor,
                    alpha = 0.24f,
                    shadowBlurRadius = 10.dp,
                    offsetX = (-10).dp,
                    offsetY = (-10).dp,
                    cornersRadius = 8.dp
                )
                .advancedShadow(
                    shadowColor2,
                    alpha = 0.5f,
                    shadowBlurRadius = 10.dp,
                    offsetX = 10.dp,
                    offsetY = 10.dp,
                    cornersRadius = 8.dp
                )
                .background(
                    brush = Brush.linearGradient(
                        colors = backgroundBrush
                    ),
                    shape = RoundedCornerShape(8.dp)
                )
        )

        // Icon (centered)
        Icon(
            imageVector = ImageVector.vectorResource(leftImage),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * Lays out the bar with ConstraintLayout: left button pinned top-start, title centered on the
 * whole bar regardless of buttons, right button pinned top-end only when rightImage is given.
 */
@Composable
fun VpnAppBar(
    title: String,
    @DrawableRes leftImage: Int,
    leftClick: () -> Unit,
    @DrawableRes rightImage: Int? = null, rightClick: (() -> Unit)? = null
) {
    ConstraintLayout(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
    ) {
        val (leftIcon, titleRef, rightIcon) = createRefs()

        // indication = null below removes the press ripple; the remembered source keeps the same
        // instance across recompositions.
        val leftInteractionSource = remember { MutableInteractionSource() }
        // Last accepted click time; starting at 0 means the first tap always passes. With taps at
        // 5000, 6500 and 7000 ms, the second is dropped (6500 - 2000 < 5000) and the third runs.
        var leftClickTime by remember { mutableStateOf(0L) }
        MyIconButton(
            modifier = Modifier
                .clickable(
                    interactionSource = leftInteractionSource,
                    indication = null,
                    enabled = true,
                    onClick = {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - 2000 >= leftClickTime) {
                            leftClick()
                            // Only accepted clicks update the stamp, so ignored taps do not extend
                            // the 2000 ms window.
                            leftClickTime = currentTime
                        }
                    }
                )
                .constrainAs(leftIcon) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                },
            leftImage = leftImage
        )

        // Title (Centered)
        Text(
            text = title,
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .constrainAs(titleRef) {
                    // Centered on the parent rather than between the buttons, so a long title can
                    // run under them.
                    centerTo(parent)
                },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )

        // A null rightImage omits the right button entirely; the right button passes its drawable
        // through MyIconButton's leftImage parameter.
        rightImage?.let { res ->
            val rightInteractionSource = remember { MutableInteractionSource() }
            var rightClickTime by remember { mutableStateOf(0L) }
            MyIconButton(
                modifier = Modifier
                    .clickable(
                        interactionSource = rightInteractionSource,
                        indication = null,
                        enabled = true,
                        onClick = {
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - 2000 >= rightClickTime) {
                                // A missing rightClick still records the time, so the button
                                // silently does nothing.
                                rightClick?.invoke()
                                rightClickTime = currentTime
                            }
                        }
                    )
                    .constrainAs(rightIcon) {
                        top.linkTo(parent.top)
                        end.linkTo(parent.end)
                    }, leftImage = res
            )
        }
    }
}

/**
 * Draws only a blurred shadow of a rounded rectangle behind the content. A shadowBlurRadius of 0,
 * the default, makes setShadowLayer clear the layer, so nothing is drawn.
 */
fun Modifier.advancedShadow(
    color: Color = Color.Black,
    alpha: Float = 1f,
    cornersRadius: Dp = 0.dp,
    shadowBlurRadius: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    offsetX: Dp = 0.dp
) = drawBehind {
    // alpha replaces the color's own alpha instead of scaling it.
    val shadowColor = color.copy(alpha = alpha).toArgb()
    val transparentColor = color.copy(alpha = 0f).toArgb()

    drawIntoCanvas {
        val paint = Paint()
        val frameworkPaint = paint.asFrameworkPaint()
        // The rectangle itself is filled fully transparent, so only its shadow shows.
        frameworkPaint.color = transparentColor

        frameworkPaint.setShadowLayer(
            shadowBlurRadius.toPx(),
            offsetX.toPx(),
            offsetY.toPx(),
            shadowColor
        )
        // The rectangle spans the full drawn size from the origin, with the same corner radius on
        // both axes.
        it.drawRoundRect(
            0f,
            0f,
            this.size.width,
            this.size.height,
            cornersRadius.toPx(),
            cornersRadius.toPx(),
            paint
        )
    }
}

// Dynamic flag selection based on country code
fun String.countryFlagRes(): Int {
    // Exact, case-sensitive match; lowercase or any other code falls to R.drawable.na.
    return when (this) {
        "US" -> R.drawable.i_us
        "GB" -> R.drawable.en
        "DE" -> R.drawable.ge
        "CA" -> R.drawable.ca
        else -> R.drawable.na
    }
}

// Function to get flag based on the node's country code
fun NodeBean.nodeFlagRes(): Int? {
    // Null only when countryCode is null; otherwise always a drawable, since countryFlagRes has a
    // fallback.
    return countryCode?.countryFlagRes()
}
