/*
 * Defines the theme palette as static long colors, each built once at class load by passing a
 * 32-bit ARGB literal to ColorKt.Color. Each color has a getter except onPrimaryColor, which is
 * read through its public field.
 */
package com.valtavo.compose.news.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

public final class ThemeColors {
    /**
     * The literals are written as longs because ARGB values with a high alpha byte exceed
     * Integer.MAX_VALUE. The stored long is the packed Compose color that Color returns, not the
     * literal itself.
     */
    public static final long primaryColor = ColorKt.Color(4293128698L);
    public static final long getPrimaryColor() {
        return primaryColor;
    }
    public static final long blackColor = ColorKt.Color(4278598236L);
    public static final long getBlackColor() {
        return blackColor;
    }

    public static final long secondaryColor = ColorKt.Color(4282884853L);
    public static final long getSecondaryColor() {
        return secondaryColor;
    }

    public static final long tertiaryColor = ColorKt.Color(4293654527L);
    public static final long getTertiaryColor() {
        return tertiaryColor;
    }

    public static final long errorColor = ColorKt.Color(4278931066L);
    public static final long getErrorColor() {
        return errorColor;
    }

    public static final long backgroundColor = ColorKt.Color(4292470767L);
    public static final long getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * In hex form the top byte is 0xFF, which gives a fully opaque alpha.
     */
    public static final long whiteColor = ColorKt.Color(0xFFFFFFFFL);
    public static final long getWhiteColor() {
        return whiteColor;
    }

    public static final long surfaceColor = ColorKt.Color(4287736759L);
    public static final long getSurfaceColor() {
        return surfaceColor;
    }

    /**
     * Unlike the other colors, onPrimaryColor has no getter.
     */
    public static final long onPrimaryColor = ColorKt.Color(4283528580L);

    public static final long onSurfaceColor = ColorKt.Color(4280309628L);
    public static final long getOnSurfaceColor() {
        return onSurfaceColor;
    }

    public static final long outlineColor = ColorKt.Color(4283791752L);
    public static final long getOutlineColor() {
        return outlineColor;
    }

}
