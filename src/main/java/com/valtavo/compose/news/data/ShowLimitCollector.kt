package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class ShowLimitCollector<T>(val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to AdConfig.showLimit instead of emitting null.
        collector.emit(value[getShowLimitKey()] ?: AdConfig.showLimit)
    }
}
