/*
 * Tests the ad engine in AdmobAd and CacheAd against a StubBackend. AdTestApplication starts only
 * Firebase, the application reference and the HTTP client. Each test starts from one interstitial
 * site named connect, with limits of five shows and five clicks, a three-hour cache and zeroed
 * counts. The non-final static fields of AdConfig are captured when the test instance is built and
 * written back in tearDown. inteAd requests an interstitial, records the Boolean pair each
 * callback passes, then drains the main looper so the callback has run before the assertions.
 */
package com.valtavo.compose.news.ad

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.singular.sdk.Singular
import com.valtavo.compose.news.HostApplication
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.bean.AdSiteBean
import com.valtavo.compose.news.bean.AdType
import com.valtavo.compose.news.bean.CacheAdBean
import com.valtavo.compose.news.bean.CountBean
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.data.getShowAdCount
import com.valtavo.compose.news.data.setClickAdCount
import com.valtavo.compose.news.data.setShowAdCount
import java.lang.reflect.Modifier
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubBackend

/** The app without its start-up steps, so that they do not overwrite AdConfig during a test. */
class AdTestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        HostApplication.startFirebase(this)
        VpnApplication.speedApplication = this
        ApiServers.initHttpClient(this)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = AdTestApplication::class)
class AdEngineTest {
    /**
     * 3,600,000 ms. Here 25 * hour puts a count past a day old, and 4 * hour puts a cache entry
     * past cacheHours = 3.
     */
    private val hour = 60 * 60 * 1000L
    private val shown = mutableListOf<Pair<Boolean, Boolean>>()
    private val activity get() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A new stub is started for each test instance and stopped in tearDown. The app reaches it
     * through the vpn.backend property set in setUp.
     */
    private val backend = StubBackend(nodePort = 0).start()
    /** AdConfig as the app had it, put back afterwards for the tests that share this JVM. */
    private val saved = AdConfig::class.java.declaredFields.filter { !Modifier.isFinal(it.modifiers) }
        .onEach { it.isAccessible = true }.associateWith { it.get(null) }

    @Before
    fun setUp() {
        val sites = mapOf("connect" to AdSiteBean(AdType.INTE, 1.0))
        AdConfig.siteConfigs = sites
        AdConfig.oldUserSiteConfigs = sites
        AdConfig.adUnitIds = mapOf(AdType.INTE to "inte-unit")
        AdConfig.connectedAdUnitIds = AdConfig.adUnitIds
        AdConfig.showLimit = 5
        AdConfig.clickLimit = 5
        AdConfig.cacheHours = 3
        AdConfig.timeoutMillis = 15000
        // Both counts are zero and stamped now, so neither the cap nor the daily reset applies.
        storeCounts(CountBean(0, now()), CountBean(0, now()))
        // Each getFromCache call takes an entry out, as expiredCacheEntryIsDropped shows. Looping
        // until null therefore empties what an earlier test left in the shared interstitial cache.
        while (AdmobAd.inteCache.getFromCache("connect") != null) Unit
        // The first test reads this list with single(), so entries left over from another test
        // would make it fail.
        Singular.revenues.clear()
        System.setProperty("vpn.backend", "127.0.0.1:${backend.port}")
    }

    @After
    fun tearDown() {
        System.clearProperty("vpn.backend")
        backend.stop()
        // Puts AdConfig back as it was before the test, since setUp and the tests overwrite it.
        saved.forEach { (field, value) -> field.set(null, value) }
    }

    private fun now() = System.currentTimeMillis()

    private fun storeCounts(show: CountBean, click: CountBean) = runBlocking {
        setShowAdCount(show)
        setClickAdCount(click)
    }

    private fun showCount() = runBlocking { getShowAdCount().first() }.count

    private fun until(check: () -> Boolean) {
        // Polls 500 times every 10 ms, about five seconds, for work that the app finishes on other
        // threads.
        repeat(500) { if (check()) return; Thread.sleep(10) }
        error("timed out")
    }

    private fun inteAd() {
        AdmobAd.inteAd("connect", activity) { ad, cached -> shown += ad to cached }
        // Runs the queued main-thread work so the callback has fired before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun freshInterstitialIsShownCountedAndItsPaidEventReported() {
        inteAd()
        // One callback: the ad was shown, and it did not come from the cache.
        assertEquals(listOf(true to false), shown)
        val revenue = Singular.revenues.single()
        assertEquals("inte-unit", revenue.adUnitId)
        assertEquals(0.0, revenue.revenue, 0.0)
        // Both the stored show count and the backend report arrive asynchronously, so they are
        // polled rather than asserted once.
        until { showCount() == 1 && backend.received("admobRevenue").any { it["ad_position"] == "connect" } }
    }

    @Test
    fun reachedShowOrClickCapBlocksAds() {
        // A count of 6 is past the limit of 5 set in setUp. The show count alone, then the click
        // count alone, must each block.
        storeCounts(CountBean(6, now()), CountBean(0, now()))
        assertFalse(AdmobAd.shouldShowAd("connect"))
        storeCounts(CountBean(0, now()), CountBean(6, now()))
        assertFalse(AdmobAd.shouldShowAd("connect"))
    }

    @Test
    fun countOlderThanADayIsReset() {
        // A show count of 6 stamped 25 hours ago is more than a day old, so it is reset instead of
        // blocking. The stored count then drops to 0 later, hence the polling.
        storeCounts(CountBean(6, now() - 25 * hour), CountBean(0, now()))
        assertTrue(AdmobAd.shouldShowAd("connect"))
        until { showCount() == 0 }
    }

    @Test
    fun expiredCacheEntryIsDropped() {
        val cache = CacheAd<String>(AdmobAd)
        cache.addToCache("connect", "old")
        cache.addToCache("connect", "new")
        @Suppress("UNCHECKED_CAST")
        val entries = CacheAd::class.java.getDeclaredField("cacheList")
            .apply { isAccessible = true }.get(cache) as List<CacheAdBean<String>>
        // The first entry added, "old", is made 4 hours old, past cacheHours = 3. getFromCache
        // then returns "new", and a second call finds nothing, so the expired entry was dropped as
        // well.
        entries[0].loadTime -= 4 * hour
        assertEquals("new", cache.getFromCache("connect")?.ad)
        assertNull(cache.getFromCache("connect"))
    }

    @Test
    fun entryOfAnotherCountryIsNotServed() {
        val cache = CacheAd<String>(AdmobAd)
        cache.addToCache("connect", "de-ad", tag = "DE")
        // The FR lookup misses and leaves the DE entry in place, so the DE lookup that follows
        // still finds it.
        assertNull(cache.getFromCache("connect", tag = "FR"))
        assertEquals("de-ad", cache.getFromCache("connect", tag = "DE")?.ad)
    }

    @Test
    fun timeoutBeforeTheLoadCachesTheLateAdForTheNextShow() {
        // A 0 ms timeout expires before any load finishes, so the first request reports false to
        // false. The ad that arrives late is cached, and the second request shows it from the
        // cache as true to true.
        AdConfig.timeoutMillis = 0
        inteAd()
        assertEquals(listOf(false to false), shown)
        inteAd()
        assertEquals(listOf(false to false, true to true), shown)
    }
}
