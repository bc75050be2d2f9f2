/*
 * Holds the server list's two section headers as composable lambdas for lazy-list items. Each
 * shows a localized title in the theme's small title style. Because they live in an object, the
 * same lambda instances are reused on every call.
 */
package com.valtavo.compose.news.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.speed.vpn.compose.R

object ServerListScreenSingletons {
    val serversLabel: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.servers), style = MaterialTheme.typography.titleSmall)
    }

    val fasterLabel: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.faster), style = MaterialTheme.typography.titleSmall)
    }
}
