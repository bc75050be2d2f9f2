/*
 * Fills a register event's parameters with just the name register.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

object RegisterSuccessLog : (ParametersBuilder) -> Unit {

    override fun invoke(thisLogEvent: ParametersBuilder) {
        thisLogEvent.param("name", "register")
    }
}
