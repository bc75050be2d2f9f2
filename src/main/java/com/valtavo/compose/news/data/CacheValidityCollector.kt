/*
 * Forwards the cache validity in hours from each Preferences emission to the wrapped Int
 * collector.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class CacheValidityCollector<T>(private val collector: FlowCollector<Int>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset key emits AdConfig.cacheHours instead.
        collector.emit(preferences[cacheValidityKey] ?: AdConfig.cacheHours)
    }
}
