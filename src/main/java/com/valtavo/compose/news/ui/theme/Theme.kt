/*
 * Builds the app's Material 3 theme: packed colour values become Compose Colors, which fill one
 * fixed light and one fixed dark colour scheme plus a small typography. ComposeVpnTheme picks a
 * scheme from the darkTheme flag, which defaults to the system setting. It paints the system bars
 * with that scheme's background and wraps the content in MaterialTheme, so descendants read these
 * colours and styles.
 */
package com.valtavo.compose.news.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.accompanist.systemuicontroller.rememberSystemUiController

// Compose Color values of the packed colours in ThemeColors, for Kotlin callers.
val primaryColor = Color(ThemeColors.primaryColor.toULong())
val blackColor = Color(ThemeColors.blackColor.toULong())
val secondaryColor = Color(ThemeColors.secondaryColor.toULong())
val tertiaryColor = Color(ThemeColors.tertiaryColor.toULong())
val errorColor = Color(ThemeColors.errorColor.toULong())
val backgroundColor = Color(ThemeColors.backgroundColor.toULong())
val whiteColor = Color(ThemeColors.whiteColor.toULong())
val surfaceColor = Color(ThemeColors.surfaceColor.toULong())
val outlineColor = Color(ThemeColors.outlineColor.toULong())

/**
 * Only displayLarge and displaySmall are overridden; every other text style keeps the Material 3
 * default.
 */
val AppTypography = Typography(
    displayLarge = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold),
    displaySmall = TextStyle(fontSize = 14.sp),
)

/**
 * copy(0.5f) sets alpha, so the dark primary is secondaryColor at half opacity; any role not named
 * here keeps the Material dark default.
 */
private val darkColorScheme = darkColorScheme(
    primary = secondaryColor.copy(0.5f),
    background = blackColor,
    surface = whiteColor,
    surfaceVariant = errorColor,
    outline = outlineColor,
    outlineVariant = outlineColor,
)

/**
 * In the light scheme outline is the fixed Color.White rather than outlineColor; any unnamed role
 * keeps the light default.
 */
private val lightColorScheme = lightColorScheme(
    primary = secondaryColor,
    background = primaryColor,
    surface = surfaceColor,
    surfaceVariant = tertiaryColor,
    outline = Color.White,
    outlineVariant = backgroundColor,
)

@Composable
fun ComposeVpnTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val systemUiController = rememberSystemUiController()
    val colorScheme = if (darkTheme) {
        darkColorScheme
    } else {
        lightColorScheme
    }
    // Keyed on the controller and darkTheme, so the bar colour is set again only when either
    // changes. darkIcons is true only for the light scheme, giving dark icons on a light
    // background. onDispose does nothing, so the bars keep the last colour set.
    DisposableEffect(systemUiController, darkTheme) {
        systemUiController.setSystemBarsColor(
            color = colorScheme.background,
            darkIcons = !darkTheme,
        )
        onDispose {}
    }
    
    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        shapes = shapes,
        content = content
    )
}
