package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class AdSiteOldUserCollector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Uses the same default as AdSiteCollector, so an unset old-user entry equals the general
        // default.
        collector.emit(preferences[adSiteOldUserKey] ?: gson.toJson(AdConfig.siteConfigs))
    }
}
