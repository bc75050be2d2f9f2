package com.valtavo.compose.news.ui.success

import com.valtavo.compose.news.bean.NodeBean
import nativead.NativeAdSource

/**
 * The view model replaces this snapshot via copy and never mutates it; time is in milliseconds.
 */
data class ViewState(
    val time: Long = 0,
    val selectNode: NodeBean? = null,
    val nativeAd: NativeAdSource? = null,
)
