/*
 * Handles the disconnect button: when the shared lastClickTime state shows that at least `time` ms
 * have passed, it logs "click_disconnect", asks the view model to disconnect and stamps the
 * current time, so rapid repeat taps are dropped.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.MutableState
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.getLastClickTime
import com.valtavo.compose.news.utils.setLastClickTime

class DebouncedDisconnectClick(
    private val time: Int,
    private val lastClickTime: MutableState<Long>,
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        // Only accept the click once `time` ms have passed since the last accepted one
        if (now - time >= getLastClickTime(lastClickTime)) {
            AnalyticsUtil.logEvent("click_disconnect")
            viewModel.disconnect()
            setLastClickTime(lastClickTime, now)
        }
    }
}
