/*
 * Defines a suspend invoke that takes a pair-or-null flow collector and a throwable, and emits
 * nothing.
 */
package com.valtavo.compose.news.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * 服务器India Flow相关代码块
 */
internal class ServerIndiaCatchBlock {

    suspend operator fun invoke(collector: FlowCollector<Pair<String, String>?>, e: Throwable) {
    }
}
