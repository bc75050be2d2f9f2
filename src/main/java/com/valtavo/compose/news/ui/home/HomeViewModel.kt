/*
 * Drives the home screen's connect and disconnect flow through two StateFlows. viewState holds
 * what the screen draws, and pageState holds one-off results that the screen acts on and then
 * clears. connect picks a server, asks the activity to start the VPN, waits for the service to
 * report CONNECTED or FAILED, then runs an interstitial before reporting. disconnect stops the
 * service and reports the same way. show resets the status and, when connected, starts a ticker
 * for the elapsed time. A collector mirrors service state changes that happen outside connect.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.data.getConnectTime
import com.valtavo.compose.news.data.getSelectServer
import com.valtavo.compose.news.data.getServerList
import com.valtavo.compose.news.data.setConnectTime
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.ui.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Returns the current value of the collected view state.
 */
fun readViewState(viewState: State<HomeViewModel.HomeViewState>) = viewState.value

/**
 * Returns the current value of the collected page state.
 */
fun readPageState(pageState: State<HomeViewModel.PageState>) = pageState.value

class HomeViewModel(private val activity: MainActivity) : ViewModel() {

    /**
     * Everything the home screen draws. node is the selected server or null, and duration is
     * milliseconds since the stored connect time.
     */
    data class HomeViewState(
        val isConnecting: Boolean = false,
        val isConnected: Boolean = false,
        val node: NodeBean? = null,
        val duration: Long = 0,
        val isLoading: Boolean = false,
        val showStatus: Boolean = false,
    )

    /**
     * code(): -1 error, 1 after connecting, 2 after disconnecting, 0 nothing to report. flag(), whether
     * the ad was shown, is handed to the screen callback.
     */
    sealed class PageState {
        /**
         * None keeps these defaults, code 0 and flag false.
         */
        open fun code() = 0
        open fun flag() = false

        object None : PageState()

        data class Success(val isConnected: Boolean, val adShown: Boolean) : PageState() {
            /**
             * For example, Success(true, false) gives code 1 and flag false, and Success(false,
             * true) gives code 2 and flag true.
             */
            override fun code() = if (isConnected) 1 else 2
            override fun flag() = adShown
        }

        data class Error(val adShown: Boolean) : PageState() {
            override fun code() = -1
            override fun flag() = adShown
        }
    }

    private val mutableViewState = MutableStateFlow(HomeViewState())
    val viewState: StateFlow<HomeViewState> = mutableViewState.asStateFlow()

    private val mutablePageState = MutableStateFlow<PageState>(PageState.None)
    val pageState: StateFlow<PageState> = mutablePageState.asStateFlow()

    /**
     * connecting holds the running attempt, which blocks overlapping attempts and silences the
     * service collector. ticker holds the duration loop so show can cancel it.
     */
    private var connecting: Job? = null
    private var ticker: Job? = null

    init {
        viewModelScope.launch {
            // Keeps viewState.node in step with the stored selection, which may be null.
            getSelectServer().collect { node -> mutableViewState.update { it.copy(node = node) } }
        }
        viewModelScope.launch {
            // A running connect() answers for itself
            SpeedVpnService.state.collect { if (connecting?.isActive != true) show(it == SpeedVpnService.State.CONNECTED) }
        }
    }

    fun connect() {
        // Ignored while an attempt is running or while the service already reports a connection.
        if (connecting?.isActive == true || SpeedVpnService.isConnected) return
        // A failure left by the last attempt must not answer this one
        if (SpeedVpnService.state.value == SpeedVpnService.State.FAILED) SpeedVpnService.stop(activity)
        show(false)
        // The status is reset first, then connecting and loading are set so the screen shows
        // progress.
        mutableViewState.update { it.copy(isConnecting = true, isLoading = true) }
        connecting = viewModelScope.launch {
            // Prefers the stored selection, then the list's fastest server, then its default. If
            // there is no list or neither entry, the attempt fails at once.
            val node = getSelectServer().first()
                ?: getServerList().first()?.let { it.fastest_server ?: it.default_server }
            val result = if (node == null) SpeedVpnService.State.FAILED else {
                // The lambda runs on refusal. It cancels this coroutine, which ends the wait
                // below, and clears the flags because no report will follow.
                activity.connectNode(node) {
                    // VPN permission refused
                    connecting?.cancel()
                    mutableViewState.update { it.copy(isConnecting = false, isLoading = false) }
                }
                // Suspends until the service reaches one of the two end states.
                SpeedVpnService.state.first { it == SpeedVpnService.State.CONNECTED || it == SpeedVpnService.State.FAILED }
            }
            if (result == SpeedVpnService.State.CONNECTED) {
                // The time is stored before show(true) so the ticker it starts can read it.
                setConnectTime(System.currentTimeMillis())
                show(true)
                // Reports Success whether or not the ad appeared, passing that outcome as the
                // flag.
                AdmobAd.inteAd("connect", activity) { shown, _ -> report(PageState.Success(true, shown)) }
            } else {
                show(false)
                // The error report always carries false, whatever the ad did.
                AdmobAd.inteAd("error", activity) { _, _ -> report(PageState.Error(false)) }
            }
        }
    }

    fun disconnect() {
        // Does nothing unless the service reports connected. isLoading then stays true until the
        // ad callback reports.
        if (!SpeedVpnService.isConnected) return
        mutableViewState.update { it.copy(isLoading = true) }
        // No connect job is running here, so later service state changes reach show through the
        // collector in init.
        SpeedVpnService.stop(activity)
        AdmobAd.inteAd("disconnect", activity) { shown, _ -> report(PageState.Success(false, shown)) }
    }

    // The notification permission answer, granted or not, goes on to connect
    fun onPermissionResult() = connect()

    /**
     * Back on home after a server was chosen: connects to it, leaving the running session first.
     */
    fun applySelection() {
        if (!activity.serverSelected) return
        // The flag is cleared first so a repeated call does not reconnect.
        activity.serverSelected = false
        // Without stopping first, connect would return at once while isConnected is true.
        if (SpeedVpnService.isConnected) SpeedVpnService.stop(activity)
        connect()
    }

    fun clearPageState() {
        // Until this runs, the last result stays in pageState.
        mutablePageState.value = PageState.None
    }

    private fun report(state: PageState) {
        // Every report ends loading before it publishes the result.
        mutableViewState.update { it.copy(isLoading = false) }
        mutablePageState.value = state
    }

    // While connected the duration ticks every second from the stored connect time
    private fun show(connected: Boolean) {
        // Cancelling the previous ticker keeps at most one loop writing duration.
        ticker?.cancel()
        mutableViewState.update {
            it.copy(isConnecting = false, isConnected = connected, showStatus = connected, duration = 0)
        }
        if (connected) ticker = viewModelScope.launch {
            // Falls back to now when no time is stored, so the count starts at 0. A time stored 65
            // s earlier gives 65000 first, then 66000 a second later.
            val start = getConnectTime().first() ?: System.currentTimeMillis()
            while (true) {
                mutableViewState.update { it.copy(duration = System.currentTimeMillis() - start) }
                delay(1000)
            }
        }
    }
}
