/*
 * Sets up the app process by storing the instance in a companion field and starting the core SDK
 * and HTTP client on the main thread. It then launches a background coroutine that constructs
 * RemoteConfigUtil, initializes the ad SDK and copies the stored ad limits and unit maps into
 * AdConfig. After that it saves the advertising ID, registers with the API servers and requests an
 * initial server. These steps run one after another, so AdConfig is filled only after the ad SDK
 * step returns.
 */
package com.valtavo.compose.news

import adsdk.AdSdk
import adsdk.AdSdkConfig
import android.app.Application
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.reflect.TypeToken
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ad.AdConfig
import com.valtavo.compose.news.bean.AdSiteBean
import com.valtavo.compose.news.bean.AdType
import com.valtavo.compose.news.config.RemoteConfigUtil
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.data.getAdConTimeout
import com.valtavo.compose.news.data.getAdSite
import com.valtavo.compose.news.data.getAdSiteOldUser
import com.valtavo.compose.news.data.getAdTimeout
import com.valtavo.compose.news.data.getCacheValidity
import com.valtavo.compose.news.data.getClickLimit
import com.valtavo.compose.news.data.getConUnitIds
import com.valtavo.compose.news.data.gson
import com.valtavo.compose.news.data.getShowLimit
import com.valtavo.compose.news.data.getUnitIds
import com.valtavo.compose.news.data.setGoogleId
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.AppOpenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sdk.Sdk

open class VpnApplication : Application() {

    companion object {
        /**
         * Written from the IO coroutine when the initial server lookup returns data; nothing in
         * this class sets it back to false.
         */
        var vpnRunning: Boolean = false

        /**
         * Assigned first thing in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var speedApplication: Application
    }

    private suspend fun getAdId() {
        // Any failure, such as missing Play services, is swallowed, so a previously stored ID
        // stays as it was.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this)
            val adId = adInfo.id
            if (adId != null) {
                setGoogleId(adId)
            }
        } catch (e: Exception) {
            e.message
        }

    }

    private suspend fun initAdConfig() {
        // Each getter is a Flow; first() suspends until one value arrives, so these assignments
        // happen in order.
        AdConfig.showLimit = getShowLimit().first().toInt()
        AdConfig.clickLimit = getClickLimit().first().toInt()
        AdConfig.cacheHours = getCacheValidity().first().toInt()
        AdConfig.timeoutMillis = getAdTimeout().first().toLong()
        AdConfig.connectedTimeoutMillis = getAdConTimeout().first().toLong()

        // TypeToken keeps the generic Map type so Gson can build keys as AdType values rather than
        // plain strings.
        val unitIdsType = object : TypeToken<Map<AdType, String>>() {}.type
        AdConfig.adUnitIds = gson.fromJson(getUnitIds().first(), unitIdsType)
        AdConfig.connectedAdUnitIds = gson.fromJson(getConUnitIds().first(), unitIdsType)

        val siteType = object : TypeToken<Map<String, AdSiteBean>>() {}.type
        AdConfig.siteConfigs = gson.fromJson(getAdSite().first(), siteType)
        AdConfig.oldUserSiteConfigs = gson.fromJson(getAdSiteOldUser().first(), siteType)

    }

    fun initReserved() {
    }

    private fun initFacebook() {
        val id = AppInfo.hexToString("6e65775f617065786164735f3432393234343632")
        val token = AppInfo.hexToString("3064366437623066363035393434343038373736623237343939366237616131")
        val config = AdSdkConfig(id, token)
        config.appId = getString(R.string.facebook_app_id)
        AdSdk.initialize(this, config)
    }

    override fun onCreate() {
        super.onCreate()
        speedApplication = this
        Sdk.initialize(this)
        initReserved()
        ApiServers.initHttpClient(this)

        // onCreate returns before this block ends, so AppOpenManager below is created while this
        // setup may still be running.
        CoroutineScope(Dispatchers.IO).launch {
            RemoteConfigUtil()
            initFacebook()
            initAdConfig()
            getAdId()
            ApiServers.register()
            AnalyticsUtil.logEvent("server_init")
            // The result's first component is logged below as the "way" parameter.
            val data = ApiServers.getServer("init")
            if (data != null) {
                vpnRunning = true
                AnalyticsUtil.logEvent("server_init_success") {
                    param("point", "application")
                    param("way", data.first)
                    // Falls back to an empty country code when no node is set.
                    val countryCode = SpeedVpnService.node?.countryCode ?: ""
                    param("country", countryCode)
                }
            }
        }
        AppOpenManager(this)
    }

}
