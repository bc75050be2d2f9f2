package com.valtavo.compose.news.ui.error

import nativead.NativeAdSource

/**
 * nativeAd is null until a cached ad is found, then set through copy.
 */
data class ViewState(val nativeAd: NativeAdSource? = null)
