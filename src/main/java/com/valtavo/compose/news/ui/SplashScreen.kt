/*
 * Draws a full-screen splash in the app theme: a centred column with the launcher icon above the
 * app name. It holds no state and takes no input.
 */
package com.valtavo.compose.news.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ui.theme.ComposeVpnTheme

/**
 * What both splash activities show while the ad flow runs: the launcher icon and the app name.
 */
@Composable
fun SplashScreen() = ComposeVpnTheme {
    // Center arrangement plus CenterHorizontally keeps the icon and name together in the middle of
    // the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription makes the icon decorative for accessibility services.
        Image(
            painter = painterResource(R.drawable.ic_launcher),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        // The name sits 16 dp below the 120 dp icon in displayLarge type. It uses the theme's
        // surface colour, as the home screen's labels do.
        Text(
            stringResource(R.string.app_name),
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.surface,
            style = MaterialTheme.typography.displayLarge
        )
    }
}
