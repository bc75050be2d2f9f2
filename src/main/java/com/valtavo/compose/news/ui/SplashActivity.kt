/*
 * Shows the splash screen and decides, before moving on to MainActivity, whether ads get
 * initialized. In EU countries the stored consent state is reset and refreshed, then a consent
 * form is shown if required; otherwise ads are initialized at once. Ad initialization is followed
 * by a splash open ad, and toMainAction is handed to it as the continuation.
 */
package com.valtavo.compose.news.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.utils.AppInfo

class SplashActivity : AppCompatActivity() {
    /**
     * Assigned only in the EU branch of onCreate, and read only by callbacks started from that
     * branch.
     */
    lateinit var consentInformation: ConsentInformation

    /**
     * Calling finish() keeps the splash screen out of the back stack once MainActivity starts.
     */
    val toMainAction: () -> Unit = {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val composeView = findViewById<ComposeView>(R.id.composeView)
        composeView.setContent {
            SplashScreen()
        }

        if (AppInfo.isEuCountry()) {
            val requestParameters = ConsentRequestParameters.Builder().build()

            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            // Clears earlier consent state before the update request, so each EU launch goes
            // through the consent flow again.
            consentInformation.reset()
            // On success the form step runs; the error callback skips the form and goes straight
            // to ad initialization.
            consentInformation.requestConsentInfoUpdate(
                this,
                requestParameters,
                { requestConsent(this) },
                { _ ->
                    onConsentFormDismissed(this)
                })
        } else {
            initializeAds()
        }
    }

    fun initializeAds() {
        // The splash ad is requested inside the initialization-complete listener, so it never runs
        // before the SDK is ready.
        MobileAds.initialize(this) { _ ->
            showSplashAd(this)
        }
    }



    companion object {

        private fun showSplashAd(activity: SplashActivity) {
            AdmobAd.openAd(
                "splash",
                activity,
                activity.toMainAction
            )
        }

        private fun requestConsent(activity: SplashActivity) {
            // Its callback runs after the form closes, or at once if no form is needed; the form
            // error argument is ignored.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _ ->
                onConsentChecked(activity)
            }
        }

        private fun onConsentChecked(activity: SplashActivity, ) {
            // Ads start here only when canRequestAds() returns true; otherwise the app moves on to
            // MainActivity without them.
            if (activity.consentInformation.canRequestAds()) activity.initializeAds() else activity.toMainAction()
        }

        /**
         * The dismissal path initializes ads without checking canRequestAds().
         */
        private fun onConsentFormDismissed(activity: SplashActivity) {
            activity.initializeAds()
        }
    }
}
