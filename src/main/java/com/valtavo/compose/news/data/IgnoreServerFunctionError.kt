package com.valtavo.compose.news.data

import kotlinx.coroutines.flow.FlowCollector

// Errors of the function call are swallowed; nothing is emitted
suspend fun FlowCollector<Pair<String,String>?>.ignoreServerFunctionError(e: Throwable) {
}
