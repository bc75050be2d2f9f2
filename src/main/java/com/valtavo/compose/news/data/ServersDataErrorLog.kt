/*
 * Fixed analytics parameters tagging a servers event with a data error.
 */
package com.valtavo.compose.news.data

import com.google.firebase.analytics.ktx.ParametersBuilder

internal val ServersDataErrorLog: (ParametersBuilder) -> Unit = {
    it.param("name", "servers")
    it.param("error", "data error")
}
