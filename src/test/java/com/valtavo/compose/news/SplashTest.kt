/*
 * Checks the splash screen's consent and open-ad flow. Each test resets the UMP consent and the
 * recorded events, then launches with a network country. It then checks whether consent now lets
 * ads be requested and whether the splash open ad was logged.
 */
package com.valtavo.compose.news

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Config(shadows = [AnalyticsShadow::class])
class SplashTest : AppTestBase() {
    /**
     * A getter, so each use asks UserMessagingPlatform again; the shadowed test gets its stub this
     * way.
     */
    private val consent get() = UserMessagingPlatform.getConsentInformation(app)

    @Before
    fun clear() {
        // Clears the consent answer left by an earlier test, so canRequestAds starts out false.
        consent.reset()
        AnalyticsShadow.events.clear()
    }

    private fun launchIn(country: String) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso(country)
        launch()
        // Each launchIn run must show the splash open ad, whatever the consent outcome.
        assertTrue("open_show:splash" in AnalyticsShadow.events)
    }

    @Test
    fun outsideTheEuTheSplashOpenAdLeadsToHomeWithoutConsent() {
        launchIn("us")
        // No consent steps run for "us", so canRequestAds stays false even though the open ad
        // showed.
        assertFalse(consent.canRequestAds())
    }

    @Test
    fun inTheEuTheConsentStepsRunFirst() {
        launchIn("de")
        // For an EU country the consent steps run and finish with ads allowed.
        assertTrue(consent.canRequestAds())
    }

    @Test
    fun aFailedConsentUpdateStillLeadsOnToTheAds() {
        // With no active network the consent info update fails; the splash must still go on to the
        // open ad.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launchIn("fr")
        assertFalse(consent.canRequestAds())
    }

    /** A consent state under which ads may not be requested, whatever the form ends with. */
    @Implements(UserMessagingPlatform::class)
    class NoAdsConsentShadow {
        companion object {
            /**
             * JvmStatic makes this a static method, matching the static getConsentInformation it
             * shadows.
             */
            @JvmStatic @Implementation
            fun getConsentInformation(context: Context): ConsentInformation = object : ConsentInformation {
                override fun requestConsentInfoUpdate(activity: Activity, parameters: ConsentRequestParameters,
                    onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
                    onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener) = onSuccess.onConsentInfoUpdateSuccess()
                override fun canRequestAds() = false
                // Does nothing, so clear in the @Before step has no effect under this shadow.
                override fun reset() {}
            }
        }
    }

    @Test
    @Config(shadows = [NoAdsConsentShadow::class])
    fun consentThatAllowsNoAdsLeadsHomeWithoutThem() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        // launch still waits for MainActivity, so home must be reached even though no open ad was
        // logged.
        launch()
        assertFalse("open_show:splash" in AnalyticsShadow.events)
    }
}
