/*
 * Runs saveServerFunctionData for a value in a new IO-dispatcher coroutine; launchSave returns
 * without waiting for the save to finish.
 */
package com.valtavo.compose.news.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object ApiServersGetServerFunctionScope {

    fun launchSave(value: String) {
        CoroutineScope(Dispatchers.IO).launch {
            saveServerFunctionData(
                value
            )
        }
    }
}
