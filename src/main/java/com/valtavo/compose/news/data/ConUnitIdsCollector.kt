package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class ConUnitIdsCollector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Without a stored value, the connected ad unit ids go through gson.toJson before emitting.
        collector.emit(preferences[conUnitIdsKey] ?: gson.toJson(AdConfig.connectedAdUnitIds))
    }
}
