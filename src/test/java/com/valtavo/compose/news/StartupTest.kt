/*
 * Checks start-up's side effects. Each test first waits until VpnApplication.vpnRunning is set and
 * the backend has recorded a server-list call. It then checks the SDK setup and the order of
 * backend calls, how remote config defaults are set and how fetched values are applied and stored,
 * and that a realtime update event causes a new fetch.
 */
package com.valtavo.compose.news

import adsdk.AdSdk
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ad.AdConfig
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.bean.CountBean
import com.valtavo.compose.news.config.RemoteConfigUtil
import com.valtavo.compose.news.data.getServerList
import com.valtavo.compose.news.data.getShowLimit
import com.valtavo.compose.news.data.gson
import com.valtavo.compose.news.data.setClickAdCount
import com.valtavo.compose.news.data.setShowAdCount
import com.valtavo.compose.news.data.setShowLimit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test

class StartupTest : AppTestBase() {
    private val config get() = RemoteConfigUtil.mRemoteConfig
    /**
     * Backend call names in arrival order. HostApplication clears them at each app start.
     */
    private val calls get() = HostApplication.backend.records.map { it.first }
    /**
     * Any of these names counts as a server-list fetch.
     */
    private val serverCalls = listOf("getBestServers", "servers", "serversIndia")

    /** Waits for start-up's last step, the server-list fetch. */
    @Before
    fun started() {
        // Both parts must hold, since HostApplication clears vpnRunning at each app start.
        waitFor { VpnApplication.vpnRunning && calls.any { it in serverCalls } }
    }

    @Test
    fun startUpInitialisesTheSdksAndRegistersBeforeFetchingServers() {
        // Start-up must have handed the application and the facebook_app_id resource to these
        // SDKs.
        assertSame(app, sdk.Sdk.application)
        assertEquals(string(R.string.facebook_app_id), AdSdk.config.appId)
        // this start's fetch follows its register; a fetch of the last test's start may still land first
        waitFor { calls.indexOf("register") in 0 until calls.indexOfLast { it in serverCalls } }
        waitFor { runBlocking { getServerList().first()?.fastest_server?.port } == HostApplication.node.port }
    }

    @Test
    fun remoteDefaultsComeFromAdConfigAndAFetchedValueIsAppliedAndStored() {
        // Defaults are set asynchronously, hence the wait; adSite's default is
        // AdConfig.siteConfigs as JSON through the app's gson.
        waitFor { config.getString("adSite") == gson.toJson(AdConfig.siteConfigs) }
        val limit = AdConfig.showLimit
        assertEquals(limit.toLong(), config.getLong("showLimit"))
        // Offline the fetch fails; the values it would bring are given as defaults here.
        val set = config.setDefaultsAsync(config.all.mapValues { it.value.asString() } + ("showLimit" to "7"))
        // onFetchComplete must run only after the new defaults are in place, or it would read the
        // old showLimit.
        waitFor { set.isComplete }
        // A successful task makes the app copy config values into AdConfig and its stored
        // settings.
        RemoteConfigUtil.onFetchComplete(Tasks.forResult(true))
        try {
            assertEquals(7, AdConfig.showLimit)
            waitFor { runBlocking { getShowLimit().first() } == 7 }
        } finally {
            AdConfig.showLimit = limit
            runBlocking { setShowLimit(limit) }
        }
    }

    @Test
    fun anUpdateEventFetchesAgain() {
        runBlocking {
            // Zero show and click counts dated now, so counts left by earlier tests don't carry
            // into the ad load that follows.
            setShowAdCount(CountBean(0, System.currentTimeMillis()))
            setClickAdCount(CountBean(0, System.currentTimeMillis()))
        }
        // Each finished fetch, failed or not, caches the "home" native ad.
        while (AdmobAd.nativeCache.getFromCache("home") != null) Unit
        // FirebaseRemoteConfig keeps its realtime listeners in private fields, reached here by
        // reflection; single throws unless exactly one listener is registered.
        val handler = FirebaseRemoteConfig::class.java.getDeclaredField("configRealtimeHandler")
            .apply { isAccessible = true }.get(config)
        @Suppress("UNCHECKED_CAST")
        val listeners = handler.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(handler) as Set<ConfigUpdateListener>
        // An update naming showLimit should start a new fetch, which shows up as a valid home
        // native ad in the cache.
        listeners.single().onUpdate(ConfigUpdate.create(setOf("showLimit")))
        waitFor { AdmobAd.nativeCache.hasValidCache() }
    }
}
