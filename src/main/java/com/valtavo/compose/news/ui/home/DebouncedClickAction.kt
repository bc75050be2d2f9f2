package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.MutableState
import com.valtavo.compose.news.utils.getLastClickTime
import com.valtavo.compose.news.utils.setLastClickTime

/**
 * E.g. time 500, last accepted 1000: a tap at 1400 is dropped, one at 1500 runs and records 1500.
 */
class DebouncedClickAction(
    private val time: Int,
    private val lastClickTime: MutableState<Long>,
    private val onClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        // Only accept the click once `time` ms have passed since the last accepted one
        if (now - time >= getLastClickTime(lastClickTime)) {
            onClick()
            setLastClickTime(lastClickTime, now)
        }
    }
}
