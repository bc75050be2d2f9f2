/*
 * Builds the server-picker screen from the state of ServerListViewModel: an "auto" row, an
 * optional fastest-server section, and the list of country servers. Each row shows as selected
 * when its ip matches the state's select node. Each row shows a signal icon chosen from the pings
 * map, looked up by ip. A tap first records the choice through saveSelect and then passes it to
 * onSelect. Both row composables ignore repeat taps that come within two seconds of the last
 * handled one.
 */
package com.valtavo.compose.news.ui.servers

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.speed.vpn.compose.R
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.utils.nodeFlagRes
import com.valtavo.compose.news.utils.VpnAppBar

@Composable
fun ServerListScreen(back: () -> Unit, onSelect: (NodeBean?) -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so recomposition
    // reuses the same view model and its state.
    val viewModel = viewModel<ServerListViewModel>()
    // collectAsState turns uiState into Compose State. The list reads viewState.value, so its
    // items recompose when select, pings or the server lists change.
    val viewState = viewModel.uiState.collectAsState()
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            VpnAppBar(stringResource(R.string.select), R.drawable.i_close, back)
        }) {
        Column(
            modifier = Modifier.padding(it),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the list the Column's remaining height, so the list scrolls inside
            // it.
            LazyColumn(modifier = Modifier.padding(horizontal = 15.dp).weight(1f))  {
                item {
                    // Auto counts as selected only when no node is selected. Tapping it stores
                    // null as the choice before telling the caller.
                    getAutoItem(viewState.value.select == null){
                        viewModel.saveSelect(null)
                        onSelect(null)
                    }
                }
                // The fastest-server header and row are added only when the state holds a fastest
                // server; otherwise the whole section is left out.
                viewState.value.fastestServer?.let { fastServer ->
                    item {
                        Text(
                            stringResource(R.string.fastest_server),
                            Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 20.dp),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color(0xff646A73)
                        )
                    }
                    item {
                        // Selection is compared by ip, so the same node can show as selected both
                        // here and in the country list. A null pings map or a missing entry gives
                        // -1, which matches no range in serverItem and so shows i_signal0.
                        serverItem(fastServer, fastServer.ip == viewState.value.select?.ip, viewState.value.pings?.get(fastServer.ip) ?: -1) {
                            // This row passes 1 as the second argument to saveSelect, while the
                            // country rows below pass 2.
                            viewModel.saveSelect(fastServer, 1)
                            onSelect(fastServer)
                        }
                    }
                }
                item {
                    Text(
                        stringResource(R.string.server),
                        Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 20.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(0xff646A73)
                    )
                }
                // Each country server gets one row followed by a Divider, including after the last
                // row.
                items(viewState.value.countryServers) { serverBean ->
                    serverItem(serverBean, serverBean.ip == viewState.value.select?.ip, viewState.value.pings?.get(serverBean.ip) ?: -1) {
                        viewModel.saveSelect(serverBean, 2)
                        onSelect(serverBean)
                    }
                    Divider()
                }
            }
        }
    }
}

@Composable
fun getAutoItem(select: Boolean, itemClick: () -> Unit) {
    // The interaction source is remembered and indication is null, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Starts at 0, so the first tap always passes the check (now - 2000 >= 0).
    var lastClickTime by remember { mutableStateOf(0L) }
    Row(
        modifier = Modifier
            .padding(bottom = 30.dp)
            .height(62.dp)
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFFFFF054), Color(0xFF84E6F8))),
                RoundedCornerShape(0.dp, 20.dp, 20.dp, 20.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = true,
                onClick = {
                    // Ignore clicks within 2 seconds of the last handled one
                    val nowTime = System.currentTimeMillis()
                    if (nowTime - 2000 >= lastClickTime) {
                        // Worked example: a click is handled at 10000 ms. A tap at 11500 gives
                        // 9500, which is below 10000, so it is ignored. A tap at 12000 gives
                        // 10000, so it is handled. The time is updated only for handled taps, so
                        // ignored taps do not extend the window.
                        itemClick()
                        lastClickTime = nowTime
                    }
                },
            )
        ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.i_recommend),
            contentDescription = null,
            modifier = Modifier.padding(start = 20.dp)
        )
        // weight(1f) fills the space between the leading icon and the trailing icons, which pushes
        // the icons to the end of the row.
        Text(
            text = stringResource(R.string.auto),
            modifier = Modifier
                .weight(1f)
                .padding(start = 33.dp),
            color = MaterialTheme.colorScheme.surface,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The auto row always shows the full-signal icon and does not look at any ping.
        Image(
            painter = painterResource(R.drawable.i_signal4),
            contentDescription = null,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
        // The trailing icon reflects only the select flag passed in by the caller.
        Image(
            painter = painterResource(if (select) R.drawable.i_select else R.drawable.i_not_select),
            contentDescription = null,
            modifier = Modifier.padding(end = 20.dp)
        )
    }
}

@Composable
fun serverItem(
    item: NodeBean,
    select: Boolean,
    speed: Long,
    itemClick: () -> Unit
) {
    val systemInDarkTheme = isSystemInDarkTheme()
    val interactionSource = remember { MutableInteractionSource() }
    // Each row remembers its own timer, so a quick tap on a different row is not blocked by this
    // one.
    var lastClickTime by remember { mutableStateOf(0L) }
    Row(
        modifier = Modifier
            .height(60.dp)
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = true,
                onClick = {
                    // Ignore clicks within 2 seconds of the last handled one
                    val nowTime = System.currentTimeMillis()
                    if (nowTime - 2000 >= lastClickTime) {
                        itemClick()
                        lastClickTime = nowTime
                    }
                },
            )
        ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // nodeFlagRes may return null; in that case the generic na drawable is used.
        Image(
            painter = painterResource(item.nodeFlagRes() ?: R.drawable.na),
            contentDescription = null
        )
        // The label falls back from city to countryName, and then to an empty string when both are
        // null.
        Text(
            text = item.city ?: item.countryName ?: "",
            modifier = Modifier
                .weight(1f)
                .padding(start = 33.dp),
            color = MaterialTheme.colorScheme.surface,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Buckets by speed: 300 gives i_signal4, 750 gives i_signal3, 1500 gives i_signal2 and
        // 2500 gives i_signal1. Anything above 3000, or any negative value such as the -1 used
        // when no ping is known, gives i_signal0.
        Image(
            painter = painterResource(
                when(speed) {
                    in 0..500 -> R.drawable.i_signal4
                    in 501..1000 -> R.drawable.i_signal3
                    in 1001..2000 -> R.drawable.i_signal2
                    in 2001..3000 -> R.drawable.i_signal1
                    else -> R.drawable.i_signal0
                }
            ),
            contentDescription = null,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
        if (systemInDarkTheme) {
            Image(
                painter = painterResource(if (select) R.drawable.i_select else R.drawable.i_not_select),
                contentDescription = null,
            )
        } else {
            Image(
                painter = painterResource(if (select) R.drawable.i_select else R.drawable.i_not_select),
                contentDescription = null,
            )
        }
    }
}
