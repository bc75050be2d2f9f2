/*
 * Suspend wrapper that passes the value straight to setServerList.
 */
package com.valtavo.compose.news.data

internal suspend fun saveServerFunctionData(value: String) {
    setServerList(
        value
    )
}
