/*
 * Maps each Preferences emission to the connected-ad timeout in milliseconds for the wrapped
 * collector.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class AdConTimeoutCollector<T>(private val collector: FlowCollector<Long>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream must emit Preferences, or this cast fails.
        val preferences = value as Preferences
        collector.emit(preferences[adConTimeoutKey] ?: AdConfig.connectedTimeoutMillis)
    }
}
