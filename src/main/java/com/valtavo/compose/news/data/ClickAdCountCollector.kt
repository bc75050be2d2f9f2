/*
 * Turns each Preferences emission into a CountBean of ad clicks, decoded from the stored JSON
 * string.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.bean.CountBean
import kotlinx.coroutines.flow.FlowCollector

class ClickAdCountCollector<T>(private val collector: FlowCollector<CountBean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A null or empty entry yields count 0 stamped with the current time, without parsing.
        collector.emit(
            if (preferences[clickAdKey].isNullOrEmpty()) CountBean(
                count = 0, time = System.currentTimeMillis()
            ) else gson.fromJson(preferences[clickAdKey], CountBean::class.java)
        )
    }
}
