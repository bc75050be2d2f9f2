/*
 * Draws the app's home screen: a Scaffold with a settings and location bar, a background map, and
 * a ConstraintLayout whose content comes from HomeScreenConstraintContent. The HomeViewModel is
 * built from the hosting MainActivity through a factory. Its viewState and pageState flows are
 * collected as Compose state. Each pageState change goes to handlePageState, which runs the
 * navigation callbacks, and applySelection runs once on first composition. The remaining
 * composables are spinning or pulsing images, and homeButton is a tappable card that shows the
 * chosen node, or an automatic choice when there is none, and ignores repeated taps.
 */
package com.valtavo.compose.news.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Visibility
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.ads.nativead.NativeAd
import com.speed.vpn.compose.R
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.ui.MainActivity
import com.valtavo.compose.news.utils.nodeFlagRes
import com.valtavo.compose.news.utils.VpnAppBar

@Composable
fun HomeScreen(
    nativeAd: NativeAd?,
    toList: () -> Unit,
    toSetting: () -> Unit,
    toLocation: () -> Unit,
    toSuccess: (Boolean, Boolean) -> Unit,
    toError: (Boolean) -> Unit,
) {
    // The `as` cast throws ClassCastException if this screen is hosted by any context other than
    // MainActivity; the activity is then handed to the view model factory.
    val activity = LocalContext.current as MainActivity
    // viewModel() returns the instance already held by the nearest ViewModelStoreOwner across
    // recompositions, so the factory only builds one when none exists yet.
    val viewModel: HomeViewModel = viewModel(
        factory = HomeViewModelFactory(activity)
    )
    // The State objects are kept rather than their values, so the click lambdas below read
    // `.value` when tapped and see the current connecting flag.
    val viewState = viewModel.viewState.collectAsState()
    val pageState = viewModel.pageState.collectAsState()
    val isDark = isSystemInDarkTheme()
    val showLoading by remember { mutableStateOf(false) }

    // The granted flag passed to the callback is not used; onPermissionResult is called whether
    // the user grants or denies.
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            viewModel.onPermissionResult()
        }
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        topBar = {
            VpnAppBar(
                "",
                R.drawable.i_set,
                {
                    // Taps on settings and location are silently dropped while a connection
                    // attempt is in progress.
                    if (!viewState.value.isConnecting) {
                        toSetting()
                    }
                },
                R.drawable.i_location,
                {
                    if (!viewState.value.isConnecting) {
                        toLocation()
                    }
                },
            )
        },
    ) {
        Box(
            modifier = Modifier
                .padding(it)
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Re-runs whenever pageState changes; handlePageState clears it after navigating so
            // the same Success or Error is acted on only once.
            LaunchedEffect(pageState.value) {
                handlePageState(pageState, viewModel, toSuccess, toError)
            }
            // Keyed on Unit, so applySelection runs once each time this content enters composition
            // and not on recomposition.
            LaunchedEffect(Unit) {
                viewModel.applySelection()
            }
            Image(
                painter = painterResource(id = R.drawable.img_map),
                contentDescription = null,
                alpha = if (isDark) .08f else 1f
            )
            ConstraintLayout(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                // HomeScreenConstraintContent takes the ConstraintLayout scope and returns a
                // composable lambda, which the trailing () invokes at once.
                HomeScreenConstraintContent(
                    this,
                    viewState,
                    toList,
                    isDark,
                    viewModel,
                    requestPermissionLauncher,
                    nativeAd,
                )()
            }
            if (showLoading) {
                // The dismiss handler is empty, so a back press or an outside tap does not close
                // the spinner dialog.
                Dialog(onDismissRequest = {}) {
                    animLoading(true)
                }
            }
        }
    }
}

@Composable
fun animConnect() {
    // remember keeps the same Animatable across recompositions; reading its value below in
    // composition redraws the image at each frame's new angle.
    val animatable = remember {
        Animatable(0f)
    }

    // Keyed on the constant true, so the infinite spin starts once when the image enters
    // composition and is cancelled when it leaves.
    LaunchedEffect(true) {
        animatable.animateTo(
            360f,
            animationSpec = infiniteRepeatable(animation = tween(1000, 0, CubicBezierEasing(0f,0f,0f,0f)))
        )
    }

    val rotate: Modifier = Modifier.rotate(animatable.value)
    Image(
        painterResource(id = R.drawable.img_flash),
        contentDescription = null,
        modifier = rotate
    )

}

@Composable
fun animConnectBtn() {
    val isDark = isSystemInDarkTheme()
    val infiniteTransition = rememberInfiniteTransition()
    // With RepeatMode.Reverse the scale goes 1 to 1.2 in 1000 ms and back, so one full pulse takes
    // 2000 ms.
    val scale = infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.2f, animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )
    // The size follows the scale, e.g. 74 dp at scale 1 and 74 × 1.2 = 88.8 dp at the peak.
    Image(
        painterResource(id = if (isDark) R.drawable.i_connect_dark else R.drawable.i_connect),
        contentDescription = null,
        modifier = Modifier.size((74 * scale.value).dp)
    )

}

@Composable
fun animFlash(isRunning: Boolean) {
    // Starting at 180f means the first frame, before the effect begins, already matches the angle
    // each cycle starts from.
    val animatable = remember {
        Animatable(180f)
    }

    // Spins from 180° to 540°, one full turn that starts half a turn in. infiniteRepeatable
    // restarts each 1000 ms cycle from 180°. Changing isRunning restarts the effect.
    LaunchedEffect(isRunning) {
        animatable.animateTo(
            540f,
            animationSpec = infiniteRepeatable(animation = tween(1000, 0, CubicBezierEasing(0f,0f,0f,0f)))
        )
    }

    val rotate: Modifier = Modifier.rotate(animatable.value)
    Image(
        painterResource(id = R.drawable.img_flash_bigg),
        contentDescription = null,
        modifier = rotate
    )

}

@Composable
fun animLoading(isRunning: Boolean) {
    // isRunning only serves as the effect key; the spin runs whether it is true or false.
    val animatable = remember {
        Animatable(0f)
    }

    // Each cycle turns 0° to 360° in 1000 ms and restarts from 0°. Changing isRunning restarts the
    // effect.
    LaunchedEffect(isRunning) {
        animatable.animateTo(
            360f,
            animationSpec = infiniteRepeatable(animation = tween(1000, 0, CubicBezierEasing(0f,0f,0f,0f)))
        )
    }

    val rotate: Modifier = Modifier.rotate(animatable.value)
    Image(
        painterResource(id = R.drawable.i_loading),
        contentDescription = null,
        modifier = rotate
    )

}


@Composable
fun homeButton(
    modifier: Modifier,
    value: NodeBean?,
    onClick: () -> Unit
) {
    // The card background switches between the dark and light drawables with the system theme.
    val dark = isSystemInDarkTheme()
    ConstraintLayout(
        modifier = modifier
    ) {
        val (bg, img, name, arrow, tip) = createRefs()
        // name and tip are packed into one vertical chain, so they sit together as a block between
        // the card's top and bottom.
        createVerticalChain(name, tip, chainStyle = ChainStyle.Packed)
        // Held in remember, so it survives recomposition but resets to 0 if the button leaves
        // composition; the first tap always passes because the current time is far above 2000.
        var lastClickTime by remember { mutableStateOf(0L) }
        Image(
            painterResource(id = if (dark) R.drawable.bg_home_select_dark else R.drawable.bg_home_select),
            contentDescription = null,
            modifier = Modifier
                .clickable(remember { MutableInteractionSource() }, null) {
                    // ignore repeated taps within two seconds
                    val now = System.currentTimeMillis()
                    // The test is strictly greater than: after a tap at t, a tap at t + 2000 ms is
                    // ignored and one at t + 2001 ms runs onClick.
                    if (now - lastClickTime > 2000) {
                        lastClickTime = now
                        onClick()
                    }
                }
                .constrainAs(bg) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
        )
        if (value != null) {
            // Uses the node's flag from nodeFlagRes and falls back to R.drawable.na when that
            // returns null.
            Image(
                painterResource(id = value.nodeFlagRes() ?: R.drawable.na),
                contentDescription = null,
                modifier = Modifier.constrainAs(img) {
                    start.linkTo(bg.start, 16.dp)
                    centerVerticallyTo(bg)
                }
            )
        } else {
            // With no node, a recommend icon sits in a 38 dp box on a rounded gradient;
            // ContentScale.Inside only scales the icon down, never up, to fit that box.
            Image(
                painterResource(id = R.drawable.i_recommend),
                contentDescription = null,
                modifier = Modifier
                    .size(38.dp, 38.dp)
                    .background(
                        Brush.linearGradient(listOf(Color(0xFFFFF054), Color(0xFF84E6F8))),
                        RoundedCornerShape(20.dp)
                    )
                    .constrainAs(img) {
                        start.linkTo(bg.start, 16.dp)
                        centerVerticallyTo(bg)
                    },
                contentScale = ContentScale.Inside
            )
        }
        // The arrow is tinted with the surface color, the same color as the name text.
        Icon(
            ImageVector.vectorResource(id = R.drawable.i_arrow),
            contentDescription = null,
            modifier = Modifier.constrainAs(arrow) {
                end.linkTo(bg.end, 16.dp)
                centerVerticallyTo(bg)
            },
            tint = MaterialTheme.colorScheme.surface,
        )
        // The label prefers city, then countryName, then countryCode, then the empty string; the
        // elvis chain applies only to the else branch, and a null node shows the auto string.
        Text(
            text = if (value == null) stringResource(id = R.string.auto) else value.city
                ?: value.countryName ?: value.countryCode ?: "",
            modifier = Modifier.constrainAs(name) {
                start.linkTo(img.end, 12.dp)
                top.linkTo(bg.top)
            },
            color = MaterialTheme.colorScheme.surface,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            stringResource(
                id = when (value?.type) {
                    1 -> {
                        R.string.faster
                    }

                    2 -> {
                        R.string.servers
                    }

                    else -> {
                        R.string.def
                    }
                }
            ),
            modifier = Modifier.constrainAs(tip) {
                start.linkTo(name.start)
                bottom.linkTo(bg.bottom)
                // With no node the tip is Gone, so the chain holds only the name.
                visibility = if (value == null) Visibility.Gone else Visibility.Visible
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
