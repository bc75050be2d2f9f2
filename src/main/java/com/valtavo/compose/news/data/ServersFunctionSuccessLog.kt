/*
 * Parameters for the function_success event: only the name servers.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

internal class ServersFunctionSuccessLog : Function1<ParametersBuilder, Unit> {
    override fun invoke(thisLogEvent: ParametersBuilder) {
        thisLogEvent.param("name", "servers")
    }

}
