/*
 * Maps each Preferences snapshot to the String stored under getGoogleIdKey() and forwards it
 * downstream, which receives null when the key has no value.
 */
package com.valtavo.compose.news.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GoogleIdCollector<T>(val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[getGoogleIdKey()]
        )
    }
}
