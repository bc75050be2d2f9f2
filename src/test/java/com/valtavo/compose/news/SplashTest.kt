package com.valtavo.compose.news

import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [AnalyticsShadow::class])
class SplashTest : AppTestBase() {
    private val consent get() = UserMessagingPlatform.getConsentInformation(app)

    @Before
    fun clear() {
        consent.reset()
        AnalyticsShadow.events.clear()
    }

    private fun launchIn(country: String) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso(country)
        launch()
        assertTrue("open_show:splash" in AnalyticsShadow.events)
    }

    @Test
    fun outsideTheEuTheSplashOpenAdLeadsToHomeWithoutConsent() {
        launchIn("us")
        assertFalse(consent.canRequestAds())
    }

    @Test
    fun inTheEuTheConsentStepsRunFirst() {
        launchIn("de")
        assertTrue(consent.canRequestAds())
    }

    @Test
    fun aFailedConsentUpdateStillLeadsOnToTheAds() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launchIn("fr")
        assertFalse(consent.canRequestAds())
    }
}
