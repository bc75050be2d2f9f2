package com.valtavo.compose.news

import org.junit.Test
import org.robolectric.shadows.ShadowLog

class ProbeTest : AppTestBase() {
    @Test
    fun probe() {
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE)
        ShadowLog.setLoggable("FA-SVC", android.util.Log.VERBOSE)
        val t0 = System.currentTimeMillis()
        launch()
        println("PROBE launched in ${System.currentTimeMillis() - t0} ms")
        waitFor { VpnApplication.vpnRunning }
        println("PROBE register=" + HostApplication.backend.received("register").size)
        for (l in ShadowLog.getLogs()) if (l.tag.startsWith("FA") || "update" in l.msg) println("PROBE LOG ${l.tag}: ${l.msg}")
    }
}
