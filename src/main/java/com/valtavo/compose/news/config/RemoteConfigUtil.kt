/*
 * Loads ad limits, timeouts, unit ids and site settings from Firebase Remote Config into AdConfig
 * and saves them locally. Creating an instance applies the settings, registers the current
 * AdConfig values as defaults on an IO coroutine and then fetches. A listener fetches again on
 * each pushed update. Every fetch ends in onFetchComplete, which overwrites AdConfig and persists
 * the raw values when the fetch succeeded, and always starts caching the "home" native ad.
 * mRemoteConfig is shared static state assigned in init, so the companion methods need one
 * instance to exist first.
 */
package com.valtavo.compose.news.config

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.ktx.Firebase
import com.google.gson.reflect.TypeToken
import com.valtavo.compose.news.ad.AdConfig
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.bean.AdSiteBean
import com.valtavo.compose.news.bean.AdType
import com.valtavo.compose.news.data.gson
import com.valtavo.compose.news.data.setAdConTimeout
import com.valtavo.compose.news.data.setAdSite
import com.valtavo.compose.news.data.setAdSiteOldUser
import com.valtavo.compose.news.data.setAdTimeout
import com.valtavo.compose.news.data.setCacheValidity
import com.valtavo.compose.news.data.setClickLimit
import com.valtavo.compose.news.data.setConUnitId
import com.valtavo.compose.news.data.setShowLimit
import com.valtavo.compose.news.data.setUnitId
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FB远程广告配置
 */
class RemoteConfigUtil {
    companion object {
        /**
         * Assigned by every RemoteConfigUtil constructor; because it is lateinit, reading it
         * before any instance exists throws UninitializedPropertyAccessException.
         */
        lateinit var mRemoteConfig: FirebaseRemoteConfig

        /**
         * Both the first load and real-time updates go through here to the instance's fetchConfig.
         */
        fun refreshConfig(remoteConfigUtil: RemoteConfigUtil) {
            remoteConfigUtil.fetchConfig()
        }

        /**
         * Receives the fetchAndActivate task; a failed task leaves AdConfig and the stored values
         * unchanged.
         */
        fun onFetchComplete(it: Task<*>) {
            if (it.isSuccessful) {
                // getLong returns a Long, and toInt keeps only its low 32 bits.
                AdConfig.showLimit = mRemoteConfig.getLong("showLimit").toInt()
                AdConfig.clickLimit = mRemoteConfig.getLong("clickLimit").toInt()
                AdConfig.cacheHours = mRemoteConfig.getLong("cacheValidity").toInt()
                AdConfig.timeoutMillis = mRemoteConfig.getLong("adTimeout")
                AdConfig.connectedTimeoutMillis = mRemoteConfig.getLong("adConTimeOut")
                // The TypeToken supplies the generic map type Gson needs, and the same type serves
                // both unit-id keys.
                val fbType: Type = object : TypeToken<Map<AdType?, String?>?>() {}.type
                AdConfig.adUnitIds =
                    gson.fromJson<Map<AdType, String>>(mRemoteConfig.getString("unitIds"), fbType)
                AdConfig.connectedAdUnitIds =
                    gson.fromJson<Map<AdType, String>>(mRemoteConfig.getString("conUnitIds"), fbType)

                // Site settings are keyed by plain strings, and each value is parsed into an
                // AdSiteBean.
                val fbDataType: Type = object : TypeToken<Map<String?, AdSiteBean?>?>() {}.type
                AdConfig.siteConfigs =
                    gson.fromJson<Map<String, AdSiteBean>>(mRemoteConfig.getString("adSite"), fbDataType)
                AdConfig.oldUserSiteConfigs = gson.fromJson<Map<String, AdSiteBean>>(
                    mRemoteConfig.getString("adSiteOldUser"), fbDataType
                )
                // Persist the fetched values locally
                CoroutineScope(Dispatchers.IO).launch {
                    // Values are read again from mRemoteConfig rather than from AdConfig, so the
                    // raw JSON strings are stored, not re-serialized maps.
                    setShowLimit(mRemoteConfig.getLong("showLimit").toInt())
                    setClickLimit(mRemoteConfig.getLong("clickLimit").toInt())
                    setCacheValidity(mRemoteConfig.getLong("cacheValidity").toInt())
                    setAdTimeout(mRemoteConfig.getLong("adTimeout"))
                    setAdConTimeout(mRemoteConfig.getLong("adConTimeOut"))
                    setUnitId(mRemoteConfig.getString("unitIds"))
                    setAdSite(mRemoteConfig.getString("adSite"))
                    setConUnitId(mRemoteConfig.getString("conUnitIds"))
                    setAdSiteOldUser(mRemoteConfig.getString("adSiteOldUser"))
                }
            }
            // Runs whether or not it.isSuccessful, so the "home" native ad is cached even when
            // AdConfig keeps its old values.
            CoroutineScope(Dispatchers.Main).launch {
                // This runs as its own Main coroutine, apart from the IO persistence job, so
                // caching may start before the values are written.
                AdmobAd.cacheNative("home")
            }
        }
    }

    init {
        mRemoteConfig = Firebase.remoteConfig
        // An empty Builder keeps the default fetch settings.
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()
        mRemoteConfig.setConfigSettingsAsync(configSettings)
        CoroutineScope(Dispatchers.IO).launch {
            // The defaults mirror the current AdConfig, so a key missing remotely reads back as
            // the app's existing value. For example, with no remote "showLimit", getLong returns
            // AdConfig.showLimit. Maps are stored as JSON so getString yields parseable text.
            val defaultConfig = mutableMapOf<String, Any>(
                "showLimit" to AdConfig.showLimit,
                "clickLimit" to AdConfig.clickLimit,
                "cacheValidity" to AdConfig.cacheHours,
                "adTimeout" to AdConfig.timeoutMillis,
                "adConTimeOut" to AdConfig.connectedTimeoutMillis,
                "unitIds" to gson.toJson(AdConfig.adUnitIds),
                "adSite" to gson.toJson(AdConfig.siteConfigs),
                "conUnitIds" to gson.toJson(AdConfig.connectedAdUnitIds),
                "adSiteOldUser" to gson.toJson(AdConfig.oldUserSiteConfigs)
            )
            mRemoteConfig.setDefaultsAsync(defaultConfig)

            // The first fetch is started on the IO coroutine after the defaults task is submitted.
            refreshConfig(this@RemoteConfigUtil)
        }
        // Each pushed update triggers a full fetchAndActivate that reparses every key, not only
        // the updated ones. Every new instance adds another listener.
        mRemoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                refreshConfig(this@RemoteConfigUtil)
            }

            // On an error the "home" native ad is still cached, the same as on the failed-fetch
            // path in onFetchComplete.
            override fun onError(error: FirebaseRemoteConfigException) {
                CoroutineScope(Dispatchers.Main).launch {
                    AdmobAd.cacheNative("home")
                }
            }
        })
    }

    fun fetchConfig() {
        // The completion listener calls onFetchComplete whether the task succeeded or failed.
        mRemoteConfig.fetchAndActivate().addOnCompleteListener { onFetchComplete(it) }
    }
}
