/*
 * Sends named Firebase Analytics events, building each parameter bundle from the caller's builder
 * lambda.
 */
package com.valtavo.compose.news.utils

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

object AnalyticsUtil {

    /**
     * Created on the first logEvent call, not before.
     */
    private val firebaseAnalytics by lazy {
        Firebase.analytics
    }

    fun logEvent(name: String, block: ParametersBuilder.() -> Unit = {}) {
        firebaseAnalytics.logEvent(name, ParametersBuilder().apply(block).bundle)
    }

}
