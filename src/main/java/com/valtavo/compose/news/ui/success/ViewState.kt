/*
 * Immutable report-screen snapshot: elapsed milliseconds, selected node and native ad, null until
 * set.
 */
package com.valtavo.compose.news.ui.success

import com.valtavo.compose.news.bean.NodeBean
import com.google.android.gms.ads.nativead.NativeAd

data class ViewState(
    val time: Long = 0,
    val selectNode: NodeBean? = null,
    val nativeAd: NativeAd? = null,
)
