/*
 * Shows the splash layout with a Compose SplashScreen and then plays an ad. loadAd takes a cached
 * interstitial for the "reload_inte" slot when AdmobAd allows that slot, and presents it after a
 * five-second delay. Otherwise it asks AdmobAd for a "reopen" ad. Both paths hand over
 * toMainCallback, which only finishes this activity.
 */
package com.valtavo.compose.news.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.bean.CacheAdBean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReSplashActivity : AppCompatActivity() {

    /**
     * Stays null when the slot may not be shown or the cache has no entry, and that sends loadAd
     * to the open-ad path.
     */
    private var cachedAd: CacheAdBean<InterstitialAd>? = null

    val toMainCallback: () -> Unit = {
        finish()
    }

    private fun loadAd() {
        if (AdmobAd.shouldShowAd("reload_inte")) {
            AdmobAd.inteCache.getFromCache("reload_inte")?.let {
                cachedAd = it
            }
        }
        if (cachedAd != null)
            lifecycleScope.launch {
                // The delay runs in lifecycleScope, so destroying the activity within the five
                // seconds cancels the presentation.
                delay(5000)
                AdmobAd.presentInteAd(
                    "reload_inte",
                    cachedAd?.cacheSite,
                    this@ReSplashActivity,
                    cachedAd!!.ad!!,
                    toMainCallback
                )
            }
        else
            AdmobAd.openAd("reopen", this, toMainCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        (findViewById<ComposeView>(R.id.composeView)).setContent {
            SplashScreen()
        }
        loadAd()
    }
}
