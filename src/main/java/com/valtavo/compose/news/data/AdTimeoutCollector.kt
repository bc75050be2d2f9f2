/*
 * Turns each Preferences emission into the ad timeout in milliseconds for the wrapped Long
 * collector.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class AdTimeoutCollector<T>(private val collector: FlowCollector<Long>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An absent key yields AdConfig.timeoutMillis; stored values pass through unchanged.
        collector.emit(preferences[adTimeoutKey] ?: AdConfig.timeoutMillis)
    }
}
