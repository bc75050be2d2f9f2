/*
 * Error screen state: an optional native ad, null until one is found.
 */
package com.valtavo.compose.news.ui.error

import com.google.android.gms.ads.nativead.NativeAd

data class ViewState(val nativeAd: NativeAd? = null)
