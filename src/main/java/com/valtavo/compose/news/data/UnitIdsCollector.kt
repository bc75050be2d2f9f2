/*
 * Forwards the ad unit ID JSON string stored under getUnitIdsKey() in each Preferences snapshot.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class UnitIdsCollector<T>(val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key is unset, AdConfig.adUnitIds is serialized with Gson, so a String is emitted
        // even before any value is saved.
        collector.emit(value[getUnitIdsKey()] ?: getGson().toJson(AdConfig.adUnitIds))
    }
}
