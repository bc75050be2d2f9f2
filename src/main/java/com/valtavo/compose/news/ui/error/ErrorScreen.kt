/*
 * Shows a report screen with a top bar whose icon calls back, a Lottie animation from the
 * "error.json" asset, a title, three message lines, an optional native ad card, and a bordered
 * card at the bottom that calls toServer. The ad comes from ErrorViewModel's state, collected as
 * Compose state so the ad slot recomposes on each emission. Taps on the bottom card are throttled
 * by a remembered timestamp.
 */
package com.valtavo.compose.news.ui.error

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.ui.ad.showNativeAd
import com.valtavo.compose.news.ui.theme.MyCard
import com.valtavo.compose.news.ui.theme.tertiaryColor
import com.valtavo.compose.news.utils.VpnAppBar

@Composable
fun ErrorScreen(back: () -> Unit, toServer: () -> Unit) {
    // The composition stays null until the asset loads, and LottieAnimation draws nothing until
    // then.
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("error.json")
    )
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so recomposition reuses it
    // instead of creating a new one.
    val errorVm: ErrorViewModel = viewModel()
    val viewState by errorVm.state.collectAsState()
    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        VpnAppBar(stringResource(id = R.string.report), R.drawable.i_back, back)
    }) {
        // padding(it) applies the Scaffold's inner padding so the column starts below the top bar.
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(it)
            .padding(horizontal = 25.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            LottieAnimation(composition = composition,
                modifier = Modifier
                    .padding(top = 28.dp)
                    .align(Alignment.CenterHorizontally))
            Text(text = stringResource(id = R.string.error_title), style = MaterialTheme.typography.displayLarge, textAlign = TextAlign.Center)
            Text(text = stringResource(id = R.string.error1), Modifier.padding(top = 30.dp), style = MaterialTheme.typography.displaySmall)
            Text(text = stringResource(id = R.string.error2), style = MaterialTheme.typography.displaySmall)
            Text(text = stringResource(id = R.string.error3), style = MaterialTheme.typography.displaySmall)
            // The same "error_native" key gates the card and is passed to showNativeAd.
            if (AdmobAd.shouldShowAd("error_native")){
                MyCard(Modifier.fillMaxWidth().padding(10.dp)){
                    showNativeAd(viewState.nativeAd, "error_native")
                }
            }
            // The weighted spacer takes all leftover height, pushing the card to the bottom, and
            // shrinks to zero when the content above fills the column.
            Spacer(modifier = Modifier.weight(1f))
            // Starting at 0 lets the first tap pass, since the current time minus 2000 is far
            // above 0.
            var lastClickTime by remember { mutableStateOf(0L) }
            // The border is white down to 90% of the height, then blends to tertiaryColor, tinting
            // only the bottom edge; the card has no content.
            Card(modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clickable(interactionSource = remember {
                    // Remembering the source keeps it stable across recompositions, and indication
                    // = null removes the press ripple.
                    MutableInteractionSource()
                }, indication = null, onClick = {
                    // ignore clicks within 2 seconds of the last accepted one
                    val time = System.currentTimeMillis()
                    if (time - 2000 >= lastClickTime) {
                        toServer()
                        lastClickTime = time
                    }
                }), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, Brush.verticalGradient(0f to Color.White, 0.9f to Color.White, 1f to tertiaryColor))) {
            }
        }
    }
}
