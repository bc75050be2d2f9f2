/*
 * Shows a result screen after a connect or disconnect, where isDisconnect picks the Lottie asset,
 * the glow tint and the ReportViewModel variant. ReportScreen collects the view model's uiState
 * and reads the selected node, the elapsed time and the native ad from it on each recomposition.
 * itemContent draws the label and value rows on the card, and button draws the score and share
 * actions. A local showDialog flag shows ScoreDialog above the Scaffold. A back callback,
 * registered with the activity dispatcher while the screen stays in composition, sends system back
 * presses to the same back lambda the app bar uses.
 */
package com.valtavo.compose.news.ui.success

import android.content.Context
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.ui.ad.showNativeAd
import com.valtavo.compose.news.ui.dialog.ScoreDialog
import com.valtavo.compose.news.ui.theme.MyCard
import com.valtavo.compose.news.utils.formatDuration
import com.valtavo.compose.news.utils.nodeFlagRes
import com.valtavo.compose.news.utils.VpnAppBar

/**
 * The back lambda serves the top bar's left icon and the system back button, and toLocation serves
 * the right icon.
 */
@Composable
fun ReportScreen(
    isDisconnect: Boolean,
    back: () -> Unit,
    toLocation: () -> Unit
) {
    // The composition loads asynchronously from the assets folder and is null until it resolves,
    // so the animation appears only after a later recomposition.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset(if (isDisconnect) "disconnect.json" else "success.json"))

    // viewModel() caches the instance in the owner's store under the default key, so the factory
    // runs only on first creation and a later call with a different isDisconnect gets the existing
    // instance.
    val viewModel: ReportViewModel = viewModel(
        factory = ReportViewModelFactory(isDisconnect)
    )
    // The result is kept as State and read through .value inside the content lambdas, so only
    // those reads recompose when the flow emits.
    val viewState = viewModel.uiState.collectAsState()
    val isDark = isSystemInDarkTheme()
    // Plain remember survives recomposition but not a configuration change, so rotating the device
    // closes the score dialog.
    var showDialog by remember { mutableStateOf(false) }
    // The contract ignores its input, so launch(null) always builds a plain-text ACTION_SEND
    // carrying the fixed store link, and parseResult returns Unit, which leaves onResult nothing
    // to handle.
    val shareLauncher = rememberLauncherForActivityResult(
        contract = object : ActivityResultContract<String?, Unit>() {
            override fun createIntent(context: Context, input: String?): Intent {
                return Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=com.speed.vpn.compose"
                    )
                }
            }

            override fun parseResult(resultCode: Int, intent: Intent?) {
            }
        },
        onResult = {}
    )
    // System back press runs [back] while this screen is shown
    val callback = remember {
        // Passing true enables the callback at construction, so it takes back presses as soon as
        // the effect adds it.
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                back()
            }
        }
    }
    // This is null when no owner is provided, and in that case the safe call below registers
    // nothing.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Keyed on Unit, the effect registers once per entry into composition, and remove() on dispose
    // stops the callback from calling back after the screen leaves.
    DisposableEffect(Unit) {
        dispatcher?.addCallback(callback)
        onDispose { callback.remove() }
    }
    Box(modifier = Modifier) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                VpnAppBar(
                    stringResource(R.string.report),
                    R.drawable.i_back,
                    back,
                    R.drawable.i_location,
                    toLocation
                )
            },
            content = {
                Box(
                    modifier = Modifier.padding(it),
                    contentAlignment = Alignment.Center
                ) {
                    // Box draws its children in order, so this 400 by 400 dp radial gradient,
                    // running from a tinted centre to transparent, sits beneath the Column, and
                    // isDisconnect picks the tint.
                    Spacer(
                        modifier = Modifier
                            .width(400.dp)
                            .height(400.dp)
                            .background(
                                brush = Brush.radialGradient(
                                    colorStops = *arrayOf(
                                        0f to Color(if (isDisconnect) 0x21FF8056 else 0x2123C2FA),
                                        1f to Color.Transparent
                                    )
                                )
                            )
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The animation keeps its intrinsic size, and the padding only offsets it
                        // from the top bar.
                        com.airbnb.lottie.compose.LottieAnimation(
                            composition = composition,
                            modifier = Modifier.padding(top = 28.dp)
                        )
                        MyCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 20.dp, end = 20.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The flag is stacked centred on a background chosen by the system
                                // dark theme, and R.drawable.na is used whenever the selectNode
                                // chain yields null.
                                Box(
                                    contentAlignment = Alignment.Center
                                ) {
                                    Image(
                                        painter = painterResource(id = if (isDark) R.drawable.img_countybg_dark else R.drawable.img_countybg),
                                        contentDescription = null
                                    )
                                    Image(
                                        painter = painterResource(
                                            id = viewState.value.selectNode?.nodeFlagRes()
                                                ?: R.drawable.na
                                        ), contentDescription = null
                                    )
                                }
                                // Empty strings keep the address and IP rows in place with a blank
                                // value while no node is selected.
                                itemContent(
                                    stringResource(id = R.string.address),
                                    viewState.value.selectNode?.city ?: ""
                                )
                                Divider()
                                itemContent(
                                    stringResource(id = R.string.ip),
                                    viewState.value.selectNode?.ip ?: ""
                                )
                                Divider()
                                // formatDuration turns the view model's time into text, so this
                                // row changes each time uiState emits a new time.
                                itemContent(
                                    stringResource(id = R.string.duration),
                                    formatDuration(viewState.value.time)
                                )
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceAround,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The click only sets the flag, and the dialog itself is
                                    // composed at the end of the outer Box.
                                    button(
                                        R.drawable.i_star,
                                        stringResource(id = R.string.score)
                                    ) { showDialog = true }
                                    button(
                                        R.drawable.i_share,
                                        stringResource(id = R.string.share)
                                    ) { shareLauncher.launch(null) }
                                }
                            }
                        }
                        // The ad card exists only when shouldShowAd returns true for the "report"
                        // key at composition time, and the same key goes to showNativeAd along
                        // with the view model's nativeAd.
                        if (AdmobAd.shouldShowAd("report")) {
                            MyCard(modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp)) {
                                showNativeAd(viewState.value.nativeAd, "report")
                            }
                        }
                    }
                }
            }
        )
        // ScoreDialog's lambda clears the flag, which drops the dialog from composition on the
        // next recomposition.
        if (showDialog) ScoreDialog { showDialog = false }
    }
}


/**
 * The row is a fixed 50 dp tall, the label takes its natural width, and the weighted value fills
 * the rest and aligns to the end, so a long value wraps inside the space left over.
 */
@Composable
fun itemContent(name: String, value: String) {
    Row(
        modifier = Modifier.height(50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is coloured with colorScheme.surface rather than a content colour, so its
        // contrast depends on the card background that MyCard provides.
        Text(
            text = name,
            color = MaterialTheme.colorScheme.surface,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun button(@DrawableRes dr: Int, name: String, click: () -> Unit) {
    TextButton(onClick = click) {
        Image(painter = painterResource(id = dr), contentDescription = name)
        // The start padding spaces the label from the icon inside the TextButton's content row.
        Text(
            text = name,
            modifier = Modifier.padding(start = 14.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
