/*
 * Analytics parameters naming the servers request, with no error field.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

internal val ServersSuccessLog: (ParametersBuilder) -> Unit = {
    it.param("name", "servers")
}
