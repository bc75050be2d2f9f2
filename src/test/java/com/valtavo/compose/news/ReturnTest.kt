/*
 * Checks what the app does when its process comes back from the background. Each test launches
 * with a US network country and waits until the stored server list points at HostApplication's VPN
 * node. It then drives ON_STOP and ON_START by hand and checks how many ReSplashActivity screens
 * opened and which ad events AnalyticsShadow recorded. AdConfig's site lists are shared statics,
 * so the one test that adds a site relies on restore to put them back.
 */
package com.valtavo.compose.news

import android.os.Looper
import android.telephony.TelephonyManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.valtavo.compose.news.ad.AdConfig
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.bean.AdSiteBean
import com.valtavo.compose.news.bean.AdType
import com.valtavo.compose.news.data.getServerList
import com.valtavo.compose.news.ui.MainActivity
import com.valtavo.compose.news.ui.ReSplashActivity
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [AnalyticsShadow::class])
class ReturnTest : AppTestBase() {
    /**
     * Read when JUnit builds the instance for each test, before that test adds any sites.
     */
    private val sites = AdConfig.siteConfigs to AdConfig.oldUserSiteConfigs

    /**
     * Counts every ReSplashActivity opened in this test, finished or not, since activities keeps
     * all controllers.
     */
    private fun reSplashes() = activities.count { it.get() is ReSplashActivity }

    @Before
    fun start() {
        AnalyticsShadow.events.clear()
        // Set before launch, since SplashTest shows the start-up flow depends on it; "us" keeps
        // the tests off the EU consent steps.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
        launch()
        // start-up has read the ad config
        waitFor { runBlocking { getServerList().first()?.fastest_server?.port } == HostApplication.node.port }
    }

    @After
    fun restore() {
        AdConfig.siteConfigs = sites.first
        AdConfig.oldUserSiteConfigs = sites.second
    }

    /** The process goes to the background (ON_STOP) and comes back (ON_START) [ms] later. */
    private fun leaveFor(ms: Long) {
        // Calling the process lifecycle registry directly delivers the events that the app's
        // process observers would get from a real trip to the background.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        Thread.sleep(ms)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        step()
    }

    @Test
    fun returningAfterHalfASecondShowsTheReopenAd() {
        // An instant return opens no ReSplashActivity. A return after 600 ms opens one and logs
        // the reopen open ad, so the app's threshold lies between 0 and 600 ms.
        leaveFor(0)
        assertEquals(0, reSplashes())
        leaveFor(600)
        // The ad screen must also hand control back to MainActivity.
        waitFor { "open_show:reopen" in AnalyticsShadow.events && current is MainActivity }
        assertEquals(1, reSplashes())
    }

    @Test
    fun aCachedReloadInterstitialIsShownAfterTheDelayAndTheAdScreenDoesNotRelaunch() {
        // Added to both the site list and the old-user list, so the reload site is configured
        // whichever list the app reads.
        val reload = "reload_inte" to AdSiteBean(AdType.INTE, 1.0)
        AdConfig.siteConfigs += reload
        AdConfig.oldUserSiteConfigs += reload
        // Loads an interstitial through the SDK and files it under "connect" in the app's
        // interstitial cache, so the return finds one ready.
        InterstitialAd.load(app, "inte-unit", AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) = AdmobAd.inteCache.addToCache("connect", ad)
        })
        step()
        // The first return opens ReSplashActivity. A second return while it is on top must not
        // open another, so the count stays at 1.
        leaveFor(600)
        assertEquals("ReSplashActivity", current?.javaClass?.simpleName)
        leaveFor(600)
        assertEquals(1, reSplashes())
        // Moving the main looper's clock on by 5 s runs the delayed show without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { "inte_show:reload_inte" in AnalyticsShadow.events && current is MainActivity }
        // The cached interstitial takes the place of the reopen open ad; the reopen ad does not
        // follow it.
        assertFalse("open_show:reopen" in AnalyticsShadow.events)
    }
}
