/*
 * Renders the home native ad in a column by handing the nullable ad and the "home" key to
 * showNativeAd.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.google.android.gms.ads.nativead.NativeAd
import com.valtavo.compose.news.ui.ad.showNativeAd

@Composable
fun ColumnScope.HomeNativeAdColumn(nativeAd: NativeAd?) {
    showNativeAd(nativeAd, "home")
}
