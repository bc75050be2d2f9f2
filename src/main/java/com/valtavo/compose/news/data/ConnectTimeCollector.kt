/*
 * Maps each Preferences snapshot to the Long stored under getConnectTimeKey() and forwards it to
 * the wrapped collector, which receives null when the key is unset.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConnectTimeCollector<T>(val collector: FlowCollector<Long?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[getConnectTimeKey()]
        )
    }
}
