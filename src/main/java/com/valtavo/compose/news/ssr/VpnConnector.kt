package com.valtavo.compose.news.ssr

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.bean.NodeBean

object VpnConnector {

    /** Asks for the VPN permission when needed (the activity's result then connects), else connects at once. */
    @Suppress("DEPRECATION")
    fun requestConnect(activity: Activity, node: NodeBean, requestCode: Int) {
        val intent = VpnService.prepare(activity)
        if (intent != null) activity.startActivityForResult(intent, requestCode) else connect(node)
    }

    fun connect(node: NodeBean) {
        val context = VpnApplication.speedApplication
        context.startService(Intent(context, SpeedVpnService::class.java).putExtra(SpeedVpnService.NODE, node))
    }
}
