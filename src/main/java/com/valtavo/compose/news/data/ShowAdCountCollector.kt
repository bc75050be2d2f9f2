/*
 * Reads the stored ad-show count from each Preferences snapshot, decodes it from JSON with Gson
 * into a CountBean and forwards it to the wrapped collector.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.bean.CountBean
import kotlinx.coroutines.flow.FlowCollector

class ShowAdCountCollector<T>(val collector: FlowCollector<CountBean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val showJson = value[getShowAdKey()]
        if (showJson.isNullOrEmpty()) {
            // If no JSON is stored, a fresh count of zero is emitted, stamped with the current
            // time in milliseconds.
            collector.emit(CountBean(0, System.currentTimeMillis()))
        } else {
            collector.emit(getGson().fromJson(value[getShowAdKey()], CountBean::class.java))
        }
    }
}
