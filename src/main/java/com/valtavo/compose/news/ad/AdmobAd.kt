/*
 * Loads, caches and shows native, app-open and interstitial ads for named ad sites, and reports
 * their events and revenue. Each loader looks up the site's config with getSiteBean, picks a unit
 * id, asks passesProbability whether to load, logs start/end/error events and hands the ad or null
 * to its onEnd callback. inteAd and openAd try their cache first; on a miss they start a timeout
 * coroutine and a load together, and whichever finishes first answers the caller, while a load
 * that lands after the timeout is stored in the cache for the next call. Show and click counts
 * kept by updateLocalAdShow and updateLocalAdClick feed the daily caps in isAdShowLimit and
 * isAdClickLimit, which every load checks.
 */
package com.valtavo.compose.news.ad

import android.app.Activity
import android.app.Application
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.bean.AdSiteBean
import com.valtavo.compose.news.bean.AdType
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.data.getClickAdCount
import com.valtavo.compose.news.data.getShowAdCount
import com.valtavo.compose.news.data.setClickAdCount
import com.valtavo.compose.news.data.setShowAdCount
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.isOlderThanOneDay
import com.valtavo.compose.news.utils.InstallUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * A process-wide singleton, so the three caches and openLoading are shared by every screen that
 * asks for ads.
 */
object AdmobAd {

    /**
     * Every load uses this application context; an Activity is only needed to show an ad.
     */
    private val application: Application = VpnApplication.speedApplication

    /**
     * Native ads are added here only by cacheNative, under the site they were loaded for.
     */
    val nativeCache = CacheAd<NativeAd>(this)

    /**
     * Filled only when an openAd load finishes after its timeout has already answered the caller.
     */
    val openCache = CacheAd<AppOpenAd>(this)

    /**
     * Filled only when an inteAd load finishes after its timeout has already answered the caller.
     */
    val inteCache = CacheAd<InterstitialAd>(this)

    /**
     * Set true just before an app-open request and false on every outcome of loadOpenAd; while
     * true, openAd starts no second load.
     */
    var openLoading = false

    /**
     * Ends with null when the site has no config, the unit id is empty or the probability and cap
     * check fails; otherwise onEnd gets the SDK's result.
     */
    private fun loadInteAd(
        adSite: String,
        onEnd: (InterstitialAd?) -> Unit,
    ) {
        val loadAdSiteBean = getSiteBean(adSite)
        loadAdSiteBean?.let {
            // The site's own unitId wins; without one, the default for its adType is used, and
            // that default changes with the VPN connection.
            val unitId = it.unitId ?: getDefaultUnitId(it.adType)
            val probability = it.probability
            // passesProbability also checks the daily caps, so a capped user gets null here
            // without any network request.
            if (unitId.isNotEmpty() && passesProbability(probability)) {
                event("inte_start", adSite, unitId)
                Log.d(AdEventNames.adLoadEvent, "load inte start site:$adSite   unitId$unitId")
                InterstitialAd.load(
                    application,
                    unitId,
                    buildAdRequest(),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            super.onAdLoaded(ad)
                            event("inte_end", adSite, unitId)
                            Log.d(AdEventNames.adLoadEvent, "load inte end site:$adSite   unitId$unitId")
                            onEnd(ad)
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            super.onAdFailedToLoad(error)
                            // 加载失败
                            event("inte_error", adSite, unitId)
                            Log.d(AdEventNames.adLoadEvent, "load inte error site:$adSite info$error")
                            onEnd(null)
                        }
                    }
                )
            } else {
                Log.d(AdEventNames.adLoadEvent, "load inte error site:$adSite   unitId$unitId")
                onEnd(null)
            }
        } ?: onEnd(null)
    }

    fun loadNativeAd(
        adSite: String,
        onEnd: (NativeAd?) -> Unit
    ) {
        val siteBean = getSiteBean(adSite)
        siteBean?.let {
            // Native loads always use the default unit id for the type; the site's own unitId is
            // not read here.
            val defaultUnitId = getDefaultUnitId(it.adType)

            // Attaches the paid listener before handing the ad to onEnd, so revenue from a native
            // ad is reported with cacheSite null.
            fun nativeLoadEnd(unitId: String, native: NativeAd) {
                native.setOnPaidEventListener {
                    val responseInfo = native.responseInfo
                    logAdRevenue(
                        unitId,
                        it.valueMicros,
                        it.currencyCode,
                        it.precisionType,
                        responseInfo?.mediationAdapterClassName,
                        adSite,
                        null
                    )
                }
                event("native_end", adSite, unitId)
                Log.d(AdEventNames.adLoadEvent, "load native end site:$adSite  unitId:$unitId")
                onEnd(native)
            }

            // Only sites whose adType is NATIVE load anything; any other type ends at once with
            // null.
            when (it.adType) {
                AdType.NATIVE -> {

                    if (passesProbability(it.probability) && defaultUnitId.isNotEmpty()) {
                        event("native_start", adSite, defaultUnitId)
                        Log.d(
                            AdEventNames.adLoadEvent,
                            "start load native site:$adSite  unitId:$defaultUnitId"
                        )

                        // On success onEnd is reached through forNativeAd and nativeLoadEnd; on
                        // failure through onAdFailedToLoad below.
                        AdLoader.Builder(application, defaultUnitId)
                            // native ad loaded
                            .forNativeAd {
                                nativeLoadEnd(defaultUnitId, it)
                            }
                            // ad listener: click, load failure, impression
                            .withAdListener(object : AdListener() {
                                // Native ads have no full-screen callback, so their click and
                                // impression counts come from this listener.
                                override fun onAdClicked() {
                                    super.onAdClicked()
                                    updateLocalAdClick()
                                    event("native_click", adSite, defaultUnitId)
                                    Log.d(
                                        AdEventNames.adLoadEvent,
                                        "load native click site:$adSite  unitId:$defaultUnitId"
                                    )
                                }

                                override fun onAdFailedToLoad(error: LoadAdError) {
                                    super.onAdFailedToLoad(error)
                                    event("native_error", adSite, defaultUnitId)
                                    Log.d(
                                        AdEventNames.adLoadEvent,
                                        "load native error site:$adSite  info:${error}"
                                    )
                                    onEnd(null)
                                }

                                override fun onAdImpression() {
                                    super.onAdImpression()
                                    updateLocalAdShow()
                                    event("native_show", adSite, defaultUnitId)
                                    Log.d(
                                        AdEventNames.adLoadEvent,
                                        "load native show site:$adSite  unitId:$defaultUnitId"
                                    )
                                }
                            })
                            .withNativeAdOptions(NativeAdOptions.Builder().build())
                            .build()
                            .loadAd(buildAdRequest())
                    } else {
                        onEnd(null)
                    }

                }

                else -> {
                    onEnd(null)
                }
            }
        } ?: onEnd(null)
    }

    /**
     * Starts a load only when the cache has no valid entry; a failed load leaves the cache as it
     * was.
     */
    fun cacheNative(adSite: String) {
        if (!nativeCache.hasValidCache()) {
            loadNativeAd(adSite) {
                if (null != it) {
                    nativeCache.addToCache(adSite, it)
                }
            }
        }
    }

    private fun loadOpenAd(
        adSite: String,
        onEnd: (AppOpenAd?) -> Unit
    ) {
        val siteBean = getSiteBean(adSite)
        siteBean?.let {
            Log.d(AdEventNames.adLoadEvent, "load open end site:$siteBean")
            val unitID = it.unitId ?: getDefaultUnitId(it.adType)
            if (unitID.isNotEmpty() && passesProbability(it.probability)) {
                event("open_start", adSite, unitID)
                // Set only when a request is actually sent, so the early-exit branches below just
                // clear it.
                openLoading = true
                AppOpenAd.load(
                    application,
                    unitID,
                    buildAdRequest(),
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdFailedToLoad(p0: LoadAdError) {
                            openLoading = false
                            super.onAdFailedToLoad(p0)
                            event("open_error", adSite, unitID)
                            Log.d(
                                AdEventNames.adLoadEvent,
                                "load open error site:$adSite info$p0"
                            )
                            onEnd(null)
                        }

                        override fun onAdLoaded(ad: AppOpenAd) {
                            super.onAdLoaded(ad)
                            openLoading = false
                            event("open_end", adSite, unitID)
                            Log.d(
                                AdEventNames.adLoadEvent,
                                "load open end site:$adSite   unitId$unitID"
                            )
                            onEnd(ad)
                        }
                    }
                )
            } else {
                openLoading = false
                Log.d(
                    AdEventNames.adLoadEvent,
                    "load open error site:$adSite   unitId$unitID"
                )
                onEnd(null)
            }
        } ?: run {
            Log.d(AdEventNames.adLoadEvent, "load open error site:$adSite not show")
            openLoading = false
            onEnd(null)
        }
    }

    /**
     * `to(presented, fromCache)`: (true, true) after a cached ad closes or fails to show, (true,
     * false) for a freshly loaded ad, and (false, false) on timeout or failed load.
     */
    fun inteAd(site: String, activity: Activity, to: (Boolean, Boolean) -> Unit) {
        inteCache.getFromCache(site)?.let {
            // A cached entry is expected to hold a non-null ad.
            presentInteAd(site, it.cacheSite, activity, it.ad!!) {
                to(true, true)
            }
        } ?: run {
            // Runs on the main thread; if no load result arrives within getAdTimeout() ms, the
            // caller is answered with (false, false).
            val timeJob = CoroutineScope(Dispatchers.Main).launch {
                delay(getAdTimeout())
                event("inte_timeout", site, "")
                to(false, false)
            }
            loadInteAd(site) {
                // The still-active timer decides the race: with a 5000 ms timeout, a load done at
                // 3000 ms cancels the timer and is shown, while one done at 7000 ms finds the
                // timer finished and only goes to inteCache.
                if (timeJob.isActive) {
                    // Cancelling stops the timer from also calling `to` once the ad is shown.
                    timeJob.cancel()
                    it?.let { ad ->
                        presentInteAd(site, null, activity, ad) {
                            to(true, false)
                        }
                    } ?: to(false, false)
                } else {
                    if (null != it) {
                        inteCache.addToCache(site, it)
                    }
                }

            }
        }
    }

    /**
     * cacheSite is the site a cached ad was stored under, or null for a fresh load; it is passed
     * on to the revenue report.
     */
    fun presentInteAd(
        site: String,
        cacheSite: String?,
        activity: Activity,
        ad: InterstitialAd,
        to: () -> Unit
    ) {
        ad.setOnPaidEventListener {
            logAdRevenue(
                ad.adUnitId,
                it.valueMicros,
                it.currencyCode,
                it.precisionType,
                ad.responseInfo.mediationAdapterClassName,
                site,
                cacheSite
            )
        }
        // `to` is called on dismissal and on a failed show. The shown and clicked callbacks only
        // count and log the show and the click.
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                to()
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                super.onAdFailedToShowFullScreenContent(p0)
                to()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                updateLocalAdShow()
                Log.d(AdEventNames.adLoadEvent, "load inte show site:$site")
                event("inte_show", site, ad.adUnitId)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                updateLocalAdClick()
                Log.d(AdEventNames.adLoadEvent, "load inte click site:$site")
                event("inte_click", site, ad.adUnitId)
            }
        })
        // Both listeners are set before show, so no show, click or paid event is missed.
        ad.show(activity)
    }

    /**
     * Works like inteAd, but `to` takes no arguments and is also called on timeout or a failed
     * load.
     */
    fun openAd(
        site: String,
        activity: Activity,
        to: () -> Unit
    ) {
        openCache.getFromCache(site)?.let {
            presentOpenAd(site, it.cacheSite, activity, it.ad!!, to)
        } ?: run {
            val timeJob = CoroutineScope(Dispatchers.Main).launch {
                delay(getAdTimeout())
                event("open_timeout", site, "")
                to()
            }
            // While an earlier app-open load is still running, no new load starts, so this caller
            // is answered only by its own timeout.
            if (!openLoading) {
                loadOpenAd(site) {
                    if (timeJob.isActive) {
                        timeJob.cancel()
                        it?.let {
                            // Fresh ads are presented with cacheSite null.
                            presentOpenAd(site, null, activity, it, to)
                        } ?: to()
                    } else {
                        if (null != it) {
                            openCache.addToCache(site, it)
                        }
                    }
                }
            }
        }
    }

    fun presentOpenAd(
        site: String,
        cacheSite: String?,
        activity: Activity,
        ad: AppOpenAd,
        to: () -> Unit
    ) {
        ad.setOnPaidEventListener {
            logAdRevenue(
                ad.adUnitId,
                it.valueMicros,
                it.currencyCode,
                it.precisionType,
                ad.responseInfo.mediationAdapterClassName,
                site,
                cacheSite
            )
        }
        // `to` is called on dismissal and on a failed show. The shown and clicked callbacks only
        // count and log the show and the click.
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                to()
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                super.onAdFailedToShowFullScreenContent(p0)
                to()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                updateLocalAdShow()
                Log.d(AdEventNames.adLoadEvent, "load open show site:$site")
                event("open_show", site, ad.adUnitId)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                updateLocalAdClick()
                Log.d(AdEventNames.adLoadEvent, "load open click site:$site")
                event("open_click", site, ad.adUnitId)
            }
        })
        ad.show(activity)
    }


    fun getSiteBean(adSite: String): AdSiteBean? {
        // Sites are read from oldUserSiteConfigs once more than 24 hours (86,400,000 ms) have
        // passed since install, and from siteConfigs before that. A site missing from the chosen
        // map gives null, and every loader then ends with null.
        val configMap = if (System.currentTimeMillis() - InstallUtil
                .getInstallTime(application) > 24 * 60 * 60 * 1000
        ) {
            AdConfig.oldUserSiteConfigs
        } else {
            AdConfig.siteConfigs
        }
        return configMap[adSite]
    }

    /**
     * A type missing from the chosen map gives an empty string, which every loader treats as "do
     * not load".
     */
    fun getDefaultUnitId(type: AdType): String {
        val adUnitIds =
            if (SpeedVpnService.isConnected) {
                AdConfig.connectedAdUnitIds
            } else {
                AdConfig.adUnitIds
            }
        return adUnitIds[type] ?: ""
    }

    /**
     * Reports each paid event twice: to ApiServers in micros and to Singular in currency units, so
     * 1,250,000 micros becomes 1.25.
     */
    private fun logAdRevenue(
        adUnitId: String,
        revenueMicros: Long,
        currencyCode: String,
        precision: Int,
        network: String?,
        adSite: String,
        cacheSite: String?
    ) {
        ApiServers
            .reportAdRevenue(
                revenueMicros,
                currencyCode,
                precision,
                adUnitId,
                network ?: "",
                adSite,
                cacheSite
            )
        val adData = SingularAdData("AdMob", currencyCode, revenueMicros.toDouble() / 1000000.toDouble())
        adData.withAdUnitId(adUnitId).withNetworkName(network)
        Singular.adRevenue(adData)
    }

    /**
     * Every event carries the site, the unit id and the country code of the current VPN node as
     * "tag".
     */
    private fun event(name: String, site: String, unitId: String) {
        AnalyticsUtil.logEvent(name) {
            param("site", site)
            param("unit", unitId)
            param("tag", getCountryCode())
        }
        // Names containing "show" also send Singular "adShow" and names containing "click" send
        // "adClick": "inte_show" gives adShow, "native_click" gives adClick, "open_start" gives
        // neither.
        if (Regex("show").containsMatchIn(name)) {
            Singular.event("adShow")
        } else if (Regex("click").containsMatchIn(name)) {
            Singular.event("adClick")
        }
    }

    /**
     * Empty when no node is set; isClickable reads an empty code as "not connected".
     */
    fun getCountryCode(): String {
        return SpeedVpnService.node?.countryCode ?: ""
    }

    /**
     * The caps are checked before the roll, and both reads block the calling thread until a stored
     * count arrives.
     */
    private fun passesProbability(probability: Double): Boolean {
        return !isAdShowLimit() &&
                !isAdClickLimit() &&
                rollProbability(probability)
    }

    private fun rollProbability(probability: Double): Boolean {
        // 0.0, any value above 1.0 and any negative value always fail, since Math.random() is in
        // [0, 1); 1.0 always passes, and 0.3 passes when the draw is at most 0.3, about 30% of the
        // time.
        return probability != 0.0 && probability <= 1.0 && Math.random() <= probability
    }

    private fun isAdShowLimit(): Boolean {
        // A negative showLimit turns off the daily show cap.
        if (AdConfig.showLimit < 0) {
            return false
        }
        // Blocks the calling thread until the stored show count's flow emits its first value.
        val localAdShowModel = runBlocking {
            getShowAdCount().first()
        }
        // After a day the count is reset in memory and used for this check at once; the reset is
        // written back asynchronously.
        if (isOlderThanOneDay(localAdShowModel.time)) {
            localAdShowModel.count = 0
            localAdShowModel.time = System.currentTimeMillis()
            CoroutineScope(Dispatchers.IO).launch {
                setShowAdCount(localAdShowModel)
            }
        }
        // The comparison is strictly greater, so with showLimit 5 a count of 5 still passes and a
        // count of 6 is blocked.
        return localAdShowModel.count > AdConfig.showLimit
    }

    private fun isAdClickLimit(): Boolean {
        // Clicks are capped by clickLimit in the same way as shows; a negative value turns the
        // cap off.
        if (AdConfig.clickLimit < 0) {
            return false
        }
        // Blocks the calling thread until the stored click count's flow emits its first value.
        val localAdClickModel = runBlocking {
            getClickAdCount().first()
        }
        // Same reset as for shows: the zeroed count decides this call even before the write
        // finishes.
        if (isOlderThanOneDay(localAdClickModel.time)) {
            localAdClickModel.count = 0
            localAdClickModel.time = System.currentTimeMillis()
            CoroutineScope(Dispatchers.IO).launch {
                setClickAdCount(localAdClickModel)
            }
        }
        return localAdClickModel.count > AdConfig.clickLimit
    }

    /**
     * With a country code the site's connectClickable is rolled, otherwise clickable; a site with
     * no config is never clickable, and the daily caps are not checked here.
     */
    fun isClickable(site: String): Boolean {
        val siteBean = getSiteBean(site)
        siteBean?.let {
            return (if (getCountryCode().isNotEmpty()) {
                it.connectClickable
            } else {
                it.clickable
            }).let(this::rollProbability)
        }
        return false
    }

    /**
     * A site with no config falls back to probability 0.0 and so always returns false.
     */
    fun shouldShowAd(adSite: String): Boolean {
        val siteBean = getSiteBean(adSite)
        return passesProbability(siteBean?.probability ?: 0.0)
    }

    /**
     * Reads, increments and writes the stored click count on the IO dispatcher; the daily reset
     * happens only in isAdClickLimit.
     */
    fun updateLocalAdClick() {
        CoroutineScope(Dispatchers.IO).launch {
            val countBean = getClickAdCount().first()
            countBean.count = countBean.count + 1
            setClickAdCount(countBean)
        }
    }

    /**
     * Same read-increment-write as updateLocalAdClick, for shows; the daily reset happens only in
     * isAdShowLimit.
     */
    fun updateLocalAdShow() {
        CoroutineScope(Dispatchers.IO).launch {
            val localAdShowModel = getShowAdCount().first()
            Log.d(AdEventNames.adLoadEvent, "showcount:${localAdShowModel.count}")
            localAdShowModel.count = localAdShowModel.count + 1
            setShowAdCount(localAdShowModel)
        }
    }

    // ad request with a 60 s HTTP timeout
    private fun buildAdRequest(): AdRequest {
        return AdRequest.Builder().setHttpTimeoutMillis(60000).build()
    }

    /**
     * Sets the wait for the inteAd and openAd timers, using a separate value while the VPN is
     * connected.
     */
    private fun getAdTimeout(): Long {
        return if (SpeedVpnService.isConnected) AdConfig.connectedTimeoutMillis else AdConfig.timeoutMillis
    }
}
