package com.valtavo.compose.news.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.valtavo.compose.news.ui.ad.showNativeAd
import nativead.NativeAdSource

@Composable
fun ColumnScope.HomeNativeAdColumn(nativeAd: NativeAdSource) {
    // Passes the "home" key, the same one AdVisibilityBlock checks.
    showNativeAd(nativeAd, "home")
}
