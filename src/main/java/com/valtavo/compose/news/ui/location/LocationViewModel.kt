/*
 * Loads the current address once, when the view model is created, and publishes it as read-only
 * state. If the VPN service reports a connection, the address is built from the active node's
 * fields. Otherwise it comes from the server-info flow. Either way, the result replaces the info
 * in a privately held ViewState.
 */
package com.valtavo.compose.news.ui.location

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavo.compose.news.bean.AddressInfoBean
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.ssr.SpeedVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LocationViewModel : ViewModel() {

    private val mutableUiState = MutableStateFlow(ViewState())
    val uiState: StateFlow<ViewState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch {
            // While connected, the address comes from the current node instead of the API
            if (SpeedVpnService.isConnected) {
                // With no node set, info stays null.
                SpeedVpnService.node?.let {
                    mutableUiState.value = mutableUiState.value.withInfo(
                        AddressInfoBean(
                            clientIP = it.ip,
                            countryCode = it.countryCode,
                            countryName = it.countryName,
                            cityName = it.city,
                            longitude = it.longitude,
                            latitude = it.latitude,
                        )
                    )
                }
            } else {
                // Each emitted value replaces the previous info. Collection runs in viewModelScope
                // until the view model is cleared.
                ApiServers.getServerInfo().collect { info ->
                    mutableUiState.value = mutableUiState.value.withInfo(info)
                }
            }
        }
    }
}
