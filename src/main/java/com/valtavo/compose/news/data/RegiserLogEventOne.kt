package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

object RegiserLogEventOne : (ParametersBuilder) -> Unit {

    override fun invoke(onestoreLogEvent: ParametersBuilder) {
        // Tags the event's name parameter as register.
        onestoreLogEvent.param("name", "register")
    }
}
