/*
 * Decodes the server-list JSON in each Preferences snapshot into a ServerListBean with the shared
 * Gson instance and forwards it to the wrapped collector.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import com.valtavo.compose.news.bean.ServerListBean
import kotlinx.coroutines.flow.FlowCollector

class ServerListCollector<T>(val collector: FlowCollector<ServerListBean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When getServerListKey() is unset, the JSON text in default is parsed the same way.
        collector.emit(
            getGson().fromJson(
                value[getServerListKey()] ?: default, ServerListBean::class.java
            )
        )
    }
}
