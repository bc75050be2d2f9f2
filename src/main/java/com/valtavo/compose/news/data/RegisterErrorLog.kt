package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

object RegisterErrorLog : (ParametersBuilder) -> Unit {

    override fun invoke(thisLogEvent: ParametersBuilder) {
        // Adds the same name parameter as RegisterSuccessLog.
        thisLogEvent.param("name", "register")
    }
}
