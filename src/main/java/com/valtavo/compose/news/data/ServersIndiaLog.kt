/*
 * Fills an event's parameters with the name serversIndia and nothing else.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

internal object ServersIndiaLog : Function1<ParametersBuilder, Unit> {
    override fun invoke(thisLogEvent: ParametersBuilder) {
        thisLogEvent.param("name", "serversIndia")
    }

}
