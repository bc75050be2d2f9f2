/*
 * Lays out the home screen inside a ConstraintLayout: a status title, a block with the current IP
 * and elapsed time, a connect or disconnect button with its animations, a select label, a home
 * button for the current node and a native ad card. The class captures the scope and inputs at
 * construction, and invoke must run during composition within that same scope, because it resets
 * the scope and creates six references each pass. Every shown value is read through
 * viewState.value, whose isConnecting and isConnected flags choose the title, the button image and
 * the animation. Constraint objects built from references are wrapped in remember, so they are
 * reused until their keys change.
 */
package com.valtavo.compose.news.ui.home

import com.google.android.gms.ads.nativead.NativeAd
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.ui.theme.MyCard
import com.valtavo.compose.news.utils.formatDuration

/**
 * isDark only picks between the dark and light drawables for the button images, and nativeAd may
 * be null and is passed on as it is.
 */
class HomeScreenConstraintContent(
    private val scope: ConstraintLayoutScope,
    private val viewState: State<HomeViewModel.HomeViewState>,
    private val toList: () -> Unit,
    private val isDark: Boolean,
    private val viewModel: HomeViewModel,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val nativeAd: NativeAd?,
) {
    @Composable
    operator fun invoke() {
        // Clearing the scope drops the previous pass's references and helpers, so the createRefs
        // call below starts fresh on every recomposition.
        scope.reset()
        with(scope) {
            // Six refs, assigned in order. Later constraints point at refs declared after them,
            // such as select, content and adCard, so all must exist up front.
            val (title, column, iconConst, select, content, adCard) = scope.createRefs()
            // isConnecting is checked before isConnected, so with both true the connecting string
            // is shown, while the primary color applies whenever isConnected is true, that case
            // included.
            Text(
                text = stringResource(
                    if (viewState.value.isConnecting) R.string.connecttiong
                    else if (viewState.value.isConnected) R.string.vpn_connected
                    else R.string.not_connect
                ),
                modifier = Modifier.constrainAs(title, ParentTopLayout),
                style = if (viewState.value.isConnected) {
                    MaterialTheme.typography.displayLarge.copy(color = MaterialTheme.colorScheme.primary)
                } else {
                    MaterialTheme.typography.displayLarge
                },
            )
            // A fixed 73 dp height with SpaceBetween pushes the label, IP and duration to the top,
            // middle and bottom. Its constraint is keyed on the State holder and the title ref,
            // not on the current value, so it is rebuilt only when one of those objects changes.
            Column(
                modifier = Modifier.height(73.dp).constrainAs(
                    column,
                    remember(viewState, title) { StatusVisibilityBlock(title, viewState) },
                ),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.current_ip),
                    style = MaterialTheme.typography.displaySmall,
                )
                // The IP comes from SpeedVpnService.node rather than from viewState, and a null
                // node gives an empty string.
                Text(
                    text = SpeedVpnService.node?.ip ?: "",
                    color = MaterialTheme.colorScheme.surface,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = formatDuration(viewState.value.duration),
                    style = MaterialTheme.typography.displaySmall,
                )
            }

            // Children are drawn in order and all centered: background first, then the connect or
            // disconnect image, then the state animation on top.
            Box(
                modifier = Modifier.constrainAs(
                    iconConst,
                    remember(column, select) { InfoSelectLayout(column, select) },
                ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(
                        id = if (isDark) {
                            R.drawable.img_home_button_bg_dark
                        } else {
                            R.drawable.img_home_button_bg
                        },
                    ), contentDescription = null,
                )
                // Each branch remembers its own Long state, so when isConnected flips, the branch
                // that leaves composition drops its state and the branch that enters starts again
                // from 0L. The handler object itself is built anew on each recomposition, and only
                // the state carries over.
                if (viewState.value.isConnected) {
                    // A null indication with a fresh interaction source means taps show no ripple.
                    Image(
                        painter = painterResource(
                            id = if (isDark) {
                                R.drawable.img_disconnect_dark
                            } else {
                                R.drawable.img_disconnect
                            },
                        ), contentDescription = stringResource(R.string.disconnect),
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = DebouncedDisconnectClick(
                                    2000,
                                    remember { mutableStateOf(0L) },
                                    viewModel,
                                ),
                            enabled = true
                        )
                    )
                } else {
                    // Only the connect handler receives requestPermissionLauncher.
                    Image(
                        painter = painterResource(
                            id = if (isDark) {
                                R.drawable.img_connect_dark
                            } else {
                                R.drawable.img_connect
                            },
                        ), contentDescription = stringResource(R.string.connect),
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = DebouncedConnectClick(
                                    2000,
                                    remember { mutableStateOf(0L) },
                                    viewModel,
                                    requestPermissionLauncher,
                                ),
                            enabled = true
                        )
                    )
                }
                // While connecting, three animations run together. Otherwise a connected state
                // shows a static image, and an idle state runs the connect-button animation.
                if (viewState.value.isConnecting) {
                    animConnect()
                    animFlash(viewState.value.isConnecting)
                    animLoading(viewState.value.isConnecting)
                } else {
                    if (viewState.value.isConnected) {
                        Image(
                            painter = painterResource(R.drawable.i_disconnect), contentDescription = null
                        )
                    } else {
                        animConnectBtn()
                    }
                }
            }

            // The constraint is keyed on content, so it is rebuilt against the content ref created
            // in this pass.
            Text(
                stringResource(R.string.select),
                modifier = Modifier.constrainAs(select, remember(content) { ServerLayout(content) }),
                style = MaterialTheme.typography.displaySmall,
            )
            // The list action is remembered on the State holder and toList, so homeButton keeps
            // the same action object across recompositions while both stay the same.
            homeButton(
                Modifier.fillMaxWidth().constrainAs(content, remember(adCard) { AdLayout(adCard) }),
                viewState.value.node,
                remember(viewState, toList) {
                    GuardedListAction(
                        toList,
                        viewState,
                    )
                }
            )
            // AdVisibilityBlock is built on every recomposition without remember, and both it and
            // the card body receive nativeAd as is, including null.
            MyCard(
                Modifier.fillMaxWidth().constrainAs(adCard, AdVisibilityBlock(nativeAd)),
                content = { HomeNativeAdColumn(nativeAd) }
            )
        }
    }

}
