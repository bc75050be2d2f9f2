/*
 * Parameters for a cf_error event: the name servers and the throwable's message, or "api error"
 * when that message is null.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

internal class ServersCfErrorLog(
    private val throwable: Throwable,
) :
    Function1<ParametersBuilder, Unit> {
    override fun invoke(thisLogEvent: ParametersBuilder) {
        thisLogEvent.param("name", "servers")
        thisLogEvent.param("error", throwable.message ?: "api error")
    }

}
