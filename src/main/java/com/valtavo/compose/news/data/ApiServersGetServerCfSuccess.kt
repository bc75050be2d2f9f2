/*
 * Firebase Analytics parameter block that tags a logged event with the name "servers".
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

internal class ApiServersGetServerCfSuccess : Function1<ParametersBuilder, Unit> {
    override fun invoke(thisLogEvent: ParametersBuilder) {
        thisLogEvent.param("name", "servers")
    }

}
