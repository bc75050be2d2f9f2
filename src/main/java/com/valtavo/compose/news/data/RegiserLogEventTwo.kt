package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

object RegiserLogEventTwo : (ParametersBuilder) -> Unit {

    override fun invoke(onestoreLogEvent: ParametersBuilder) {
        // Adds the same name parameter as RegiserLogEventOne.
        onestoreLogEvent.param("name", "register")
    }
}
