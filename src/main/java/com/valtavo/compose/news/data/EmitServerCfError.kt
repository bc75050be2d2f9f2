/*
 * Reports a failed server fetch: logs it, records cf_error with the exception's message, and emits
 * null so collectors get a failure value.
 */
package com.valtavo.compose.news.data

import android.util.Log
import com.valtavo.compose.news.utils.AnalyticsUtil
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Pair<String,String>?>.emitServerCfError(e: Throwable) {
    Log.d(ApiServers.tag, "getServer cf onFailure")
    e.printStackTrace()
    AnalyticsUtil.logEvent("cf_error", ServersCfErrorLog(e))
    emit(null)
}
