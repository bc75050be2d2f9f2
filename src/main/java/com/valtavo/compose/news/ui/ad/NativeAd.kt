/*
 * Shows a native ad in a full-width 120dp slot when one is available, otherwise an empty spacer of
 * the same height, so the surrounding layout keeps its size either way.
 */
package com.valtavo.compose.news.ui.ad

import com.google.android.gms.ads.nativead.NativeAd
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.ad.MyAdView

@Composable
fun showNativeAd(
    nativeAd: NativeAd?,
    site: String,
){
    if (nativeAd != null) {
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            factory = { context ->
                MyAdView(context).apply {
                    // Associate the native ad with the ad view
                    this.setNativeAd(nativeAd)
                    // The factory runs only when the view is first created, so clickability is
                    // read from site once and not again on recomposition.
                    enabledClick = AdmobAd.isClickable(site)
                }
            }
        )
    }else{
        // Matches the ad's 120dp height so the slot's size doesn't change when an ad arrives.
        Spacer(Modifier.height(120.dp))
    }
}
