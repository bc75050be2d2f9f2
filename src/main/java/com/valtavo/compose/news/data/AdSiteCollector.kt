package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class AdSiteCollector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // When the key is absent, the default site configs are passed through gson.toJson before
        // emitting.
        collector.emit(preferences[adSiteKey] ?: gson.toJson(AdConfig.siteConfigs))
    }
}
