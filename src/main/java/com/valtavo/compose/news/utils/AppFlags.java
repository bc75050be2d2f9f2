package com.valtavo.compose.news.utils;

public final class AppFlags {
    /**
     * A single static flag shared by every caller. It starts false each time the process starts.
     */
    public static boolean debugMode = false;
    /**
     * Retrieves the debug mode flag
     */
    public static final boolean getDebugMode() {
        return AppFlags.debugMode;
    }
    /**
     * Sets the debug mode flag
     */
    public static final void setDebugMode(boolean value) {
        AppFlags.debugMode = value;
    }

}
