/*
 * Turns each Preferences snapshot into the selected NodeBean by parsing the JSON stored under
 * getSelectServerKey() with the shared Gson instance, then forwards it downstream.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.bean.NodeBean
import kotlinx.coroutines.flow.FlowCollector

class SelectServerCollector<T>(val collector: FlowCollector<NodeBean?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val serverJson = value[getSelectServerKey()]
        // A missing key and an empty string both emit null, so Gson parses only non-empty text.
        collector.emit(if (serverJson.isNullOrEmpty()) null else getGson().fromJson(serverJson, NodeBean::class.java))
    }
}
