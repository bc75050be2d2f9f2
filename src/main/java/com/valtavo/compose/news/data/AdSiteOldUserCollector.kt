package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class AdSiteOldUserCollector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset old-user entry falls back to the old-user default, as the remote config
        // defaults do.
        collector.emit(preferences[adSiteOldUserKey] ?: gson.toJson(AdConfig.oldUserSiteConfigs))
    }
}
