/*
 * Pins the ad block to the parent's bottom and makes it Visible when the "home" placement should
 * show ads or a native ad exists, otherwise Gone.
 */
package com.valtavo.compose.news.ui.home

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Visibility
import com.google.android.gms.ads.nativead.NativeAd
import com.valtavo.compose.news.ad.AdmobAd

class AdVisibilityBlock(
    private val nativeAd: NativeAd?,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(constrainAs.parent.bottom)
        constrainAs.visibility =
            if (AdmobAd.shouldShowAd("home") || nativeAd != null) {
                Visibility.Visible
            } else {
                // Gone frees the block's space, so constraints linked to it use their goneMargin.
                Visibility.Gone
            }
    }
}
