package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.ad.AdConfig
import kotlinx.coroutines.flow.FlowCollector

class ClickLimitCollector<T>(private val collector: FlowCollector<Int>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An absent key falls back to AdConfig.clickLimit; stored values pass through unchanged.
        collector.emit(preferences[clickLimitKey] ?: AdConfig.clickLimit)
    }
}
