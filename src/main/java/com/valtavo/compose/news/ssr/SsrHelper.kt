package com.valtavo.compose.news.ssr

import com.valtavo.compose.news.data.ApiServers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SsrHelper {

    /** After a disconnect: fetches the server list again. */
    fun update() {
        CoroutineScope(Dispatchers.IO).launch { ApiServers.getServer("update") }
    }
}
