/*
 * Analytics parameter builder that tags a servers event with the HTTP response's status message as
 * its error.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder
import okhttp3.Response

internal class ServersResponseErrorLog(private val response: Response) : (ParametersBuilder) -> Unit {
    override fun invoke(it: ParametersBuilder) {
        it.param("name", "servers")
        it.param("error", response.message)
    }
}
