/*
 * Builds the report screen's state and publishes it as a read-only StateFlow. The init block sets
 * the selected node, takes the native ad cached under "report" (polling each second if it is
 * absent), calls SsrHelper.update() only when isDisconnect is true, then starts the elapsed-time
 * timer. Each update replaces the state with a copy, and both loops run in viewModelScope.
 */
package com.valtavo.compose.news.ui.success

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.data.getConnectTime
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.ssr.SsrHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ReportViewModel(val isDisconnect: Boolean) : ViewModel() {

    private val state = MutableStateFlow(ViewState())

    val uiState: StateFlow<ViewState> = state.asStateFlow()

    init {
        updateSelectedNode()
        val nativeCache = AdmobAd.nativeCache
        val nativeAdData = nativeCache.getFromCache("report")

        if (nativeAdData == null) {
            refreshNativeAd()
        } else {
            // This throws NullPointerException if the cached entry holds no ad.
            state.value = state.value.copy(nativeAd = nativeAdData.ad!!)
        }

        if (isDisconnect) {
            SsrHelper.update()
        }

        startTimer()
    }

    fun updateSelectedNode() {
        state.value = state.value.copy(selectNode = SpeedVpnService.node)
    }

    // Polls the cache every second until a native ad is available.
    fun refreshNativeAd() {
        viewModelScope.launch {
            // Returns at once if an ad is already set, so no polling starts.
            if (state.value.nativeAd != null) return@launch
            delay(1000)
            while (true) {
                val cache = AdmobAd.nativeCache
                val nativeAdData = cache.getFromCache("report")
                if (nativeAdData != null) {
                    state.value = state.value.copy(nativeAd = nativeAdData.ad!!)
                }
                // Without an ad this loop never ends on its own; only cancellation of
                // viewModelScope stops it.
                if (state.value.nativeAd == null) {
                    delay(1000)
                } else {
                    break
                }
            }

        }
    }

    // After a disconnect the elapsed time is set once; otherwise it is refreshed every second.
    fun startTimer() {
        viewModelScope.launch {
            // Only the first emitted connect time is read, and a null value falls back to 0.
            val startTime = getConnectTime().first() ?: 0L
            if (isDisconnect) {
                state.value = state.value.copy(time = System.currentTimeMillis() - startTime)
            } else {
                delay(1000)
                while (true) {
                    // Each tick subtracts from the fixed start time, so delay jitter doesn't
                    // accumulate: a start of 1,000 and a now of 61,000 give 60,000 ms.
                    state.value = state.value.copy(time = System.currentTimeMillis() - startTime)
                    delay(1000)
                }
            }
        }
    }
}
