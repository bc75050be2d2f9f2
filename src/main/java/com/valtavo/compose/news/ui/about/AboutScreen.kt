/*
 * Builds the About page: a top bar with a back action, a launcher image, the app name and a region
 * flag text. The back lambda is passed to the app bar's icon. The column fills the space below the
 * bar.
 */
package com.valtavo.compose.news.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.speed.vpn.compose.R
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.VpnAppBar

/**
 * Scaffold supplies the padding `it`, which keeps the column clear of the top bar.
 */
@Composable
fun AboutScreen(back: () -> Unit) = Scaffold(
    modifier = Modifier.fillMaxSize(),
    topBar = {
        VpnAppBar(
            stringResource(R.string.about_us),
            R.drawable.i_back,
            back
        )
    },
    content = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The image is decorative, so it has no content description.
            Image(
                painter= painterResource(R.drawable.ic_launcher),
                contentDescription = null,
                modifier = Modifier.size(200.dp)
            )
            // The weighted spacer takes all spare height in the column, which pushes the name and
            // the flag text to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displayLarge)
            // Shows the string from AppInfo.regionFlag() below the app name, with 30dp padding on
            // every side.
            Text(
                AppInfo.regionFlag(), modifier = Modifier.padding(30.dp), style = MaterialTheme.typography.displaySmall
            )
        }
    })
