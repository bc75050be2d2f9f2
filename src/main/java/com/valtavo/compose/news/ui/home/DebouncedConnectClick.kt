/*
 * Handles the connect button. An accepted click logs "click_connect", then connects through the
 * view model. On Android O and later, if the notification permission has not been granted, it
 * launches a request for that permission instead of connecting. Whether a click is accepted
 * depends on the shared lastClickTime state, which changes only when a click passes.
 */
package com.valtavo.compose.news.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.valtavo.compose.news.data.getApplication
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.getLastClickTime
import com.valtavo.compose.news.utils.setLastClickTime

class DebouncedConnectClick(
    private val time: Int,
    private val lastClickTime: MutableState<Long>,
    private val viewModel: HomeViewModel,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        // Only accept the click once `time` ms have passed since the last accepted one
        if (now - time >= getLastClickTime(lastClickTime)) {
            AnalyticsUtil.logEvent("click_connect")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(
                        getApplication(),
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    viewModel.connect()
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else {
                viewModel.connect()
            }
            // The time is stamped whichever branch ran, so a permission request also starts the
            // wait; for time 500 and a stamp at 1000, the next click passes from 1500.
            setLastClickTime(lastClickTime, now)
        }
    }
}
