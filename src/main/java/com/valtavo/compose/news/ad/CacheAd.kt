/*
 * Keeps loaded ads in a list for each instance, each stamped with a tag (by default
 * admobad.getCountryCode()), its site and its load time, and hands them out oldest first for each
 * tag. getFromCache calls hasValidCache before taking anything, so expired entries are pruned
 * first. Each add and take also logs an analytics event.
 */
package com.valtavo.compose.news.ad

import android.util.Log
import com.valtavo.compose.news.bean.CacheAdBean
import com.valtavo.compose.news.utils.AnalyticsUtil

class CacheAd<T : Any>(private val admobad: AdmobAd) {
    private val logTag = "Admob_Cache"
    private var cacheList = mutableListOf<CacheAdBean<T>>()

    fun addToCache(adSite: String, cacheAd: T, tag: String = admobad.getCountryCode()) {
        cacheList.add(CacheAdBean(cacheAd, tag, adSite, System.currentTimeMillis()))
        Log.d(logTag, "add cache $adSite")
        AnalyticsUtil.logEvent("add_cache") {
            param("tag", tag)
            param("site", adSite)
            param("ad_class", cacheAd.javaClass.name)
        }
    }

    /**
     * Returns null when no unexpired entry carries this tag; otherwise it removes the entry from
     * the list and returns it, so no entry is handed out twice.
     */
    fun getFromCache(adSite: String, tag: String = admobad.getCountryCode()): CacheAdBean<T>? {
        if (hasValidCache(tag)) {
            // The filter can't be empty here because hasValidCache just found a match for the same
            // tag, and first() takes the earliest-added match.
            val first = cacheList.filter { it.tag == tag }.first()
            cacheList.remove(first)
            Log.d(logTag, "get cache $adSite")
            AnalyticsUtil.logEvent("get_cahce") {
                param("tag", tag)
                param("site", adSite)
                param("ad_class", first.ad!!.javaClass.name)
            }
            return first
        }
        return null
    }

    /**
     * The list is rebuilt from the unexpired entries, so this check also prunes stale ads for
     * every tag.
     */
    fun hasValidCache(tag: String = admobad.getCountryCode()): Boolean {
        // Drop entries older than the configured number of hours
        val valid = cacheList.filter {
            System.currentTimeMillis() - it.loadTime < AdConfig.cacheHours * 60 * 60 * 1000
        }
        cacheList.clear()
        cacheList.addAll(valid)
        return valid.filter { it.tag == tag }.isNotEmpty()
    }
}
