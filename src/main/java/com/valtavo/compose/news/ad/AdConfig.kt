/*
 * Keeps the ad settings in one mutable singleton: ad unit IDs per ad type, with a second set for
 * the connected state, and an ad type plus a numeric value for each named site, with a second site
 * map for old users. It also holds the cache lifetime in hours, load timeouts, and show and click
 * limits.
 */
package com.valtavo.compose.news.ad

import com.valtavo.compose.news.bean.AdSiteBean
import com.valtavo.compose.news.bean.AdType

object AdConfig {
    var adUnitIds = mapOf(
        AdType.NATIVE to "YOUR_NATIVE_AD_UNIT_ID",
        AdType.OPEN to "YOUR_OPEN_AD_UNIT_ID",
        AdType.INTE to "YOUR_INTERSTITIAL_AD_UNIT_ID",
    )
    var connectedAdUnitIds = mapOf(
        AdType.NATIVE to "YOUR_NATIVE_AD_UNIT_ID",
        AdType.OPEN to "YOUR_OPEN_AD_UNIT_ID",
        AdType.INTE to "YOUR_INTERSTITIAL_AD_UNIT_ID"
    )
    var siteConfigs = mapOf(
        "splash" to AdSiteBean(AdType.OPEN, 1.0),
        "connect" to AdSiteBean(AdType.INTE, 1.0),
        "disconnect" to AdSiteBean(AdType.INTE, 1.0),
        "home" to AdSiteBean(AdType.NATIVE, 1.0),
        "report" to AdSiteBean(AdType.NATIVE, 1.0),
        "error" to AdSiteBean(AdType.INTE, 1.0),
        "error_native" to AdSiteBean(AdType.NATIVE, 1.0),
        "reopen" to AdSiteBean(AdType.OPEN, 1.0),
        "reload_inte" to AdSiteBean(AdType.INTE),
        "back_cache" to AdSiteBean(AdType.INTE, 1.0),
    )
    /**
     * This map matches siteConfigs except at "home", "report" and "error_native", which leave out
     * the second argument here and so take AdSiteBean's default.
     */
    var oldUserSiteConfigs = mapOf(
        "splash" to AdSiteBean(AdType.OPEN, 1.0),
        "connect" to AdSiteBean(AdType.INTE, 1.0),
        "disconnect" to AdSiteBean(AdType.INTE, 1.0),
        "home" to AdSiteBean(AdType.NATIVE),
        "report" to AdSiteBean(AdType.NATIVE),
        "error" to AdSiteBean(AdType.INTE, 1.0),
        "error_native" to AdSiteBean(AdType.NATIVE),
        "reopen" to AdSiteBean(AdType.OPEN, 1.0),
        "reload_inte" to AdSiteBean(AdType.INTE),
        "back_cache" to AdSiteBean(AdType.INTE, 1.0),
    )
    /**
     * CacheAd.hasValidCache drops entries older than cacheHours * 60 * 60 * 1000 ms; with 3 that
     * is 10,800,000 ms.
     */
    var cacheHours = 3
    /**
     * 15000 ms is 15 seconds; the timeout while connected below, 20000 ms, is 20 seconds.
     */
    var timeoutMillis = 15000L
    var connectedTimeoutMillis = 20000L
    var showLimit = 30
    var clickLimit = 10
}
