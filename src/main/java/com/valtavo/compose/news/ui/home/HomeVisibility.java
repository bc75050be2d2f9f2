/*
 * Holds two process-wide flags, for menu and search visibility, as mutable static fields with
 * plain getters and setters. Both start false, and nothing synchronizes access to them.
 */
package com.valtavo.compose.news.ui.home;

public final class HomeVisibility {

    public static boolean menuVisible = false;
    public static final boolean getMenuVisible() {
        return menuVisible;
    }
    public static final void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    public static boolean searchVisible = false;
    public static final boolean getSearchVisible() {
        return searchVisible;
    }
    public static final void setSearchVisible(boolean visible) {
        searchVisible = visible;
    }
}
