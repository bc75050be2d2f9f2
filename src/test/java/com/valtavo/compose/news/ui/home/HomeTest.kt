/*
 * Tests the connect flow of the home screen against the node that HostApplication starts.
 * Notification permission is granted and VPN consent is marked as given before each test. start
 * launches the app, waits until the stored list's fastest server is that node, then stores the
 * chosen node. connect taps the connect button by its content description and waits up to 30 s for
 * the duration text of the success report. The tests cover connecting in auto mode, disconnecting
 * after a rewound start time, a refused VPN prompt, a dead node leading to the error screen and
 * its retry, and picking a city.
 */
package com.valtavo.compose.news.ui.home

import android.Manifest
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.speed.vpn.compose.R
import com.valtavo.compose.news.AppTestBase
import com.valtavo.compose.news.HostApplication
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.data.getServerList
import com.valtavo.compose.news.data.setConnectTime
import com.valtavo.compose.news.data.setSelectServer
import com.valtavo.compose.news.ssr.SpeedVpnService
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

// A phone-sized screen, on which the error screen's retry button is in view
@Config(qualifiers = "w360dp-h800dp")
class HomeTest : AppTestBase() {

    /** The user has allowed notifications and the VPN before. */
    @Before
    fun allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A null prepare result means no consent screen is needed, so connecting goes straight on.
        ShadowVpnService.setPrepareResult(null)
    }

    /** Starts the app with the backend's list stored and [node] selected (null: auto). */
    private fun start(node: NodeBean?) {
        launch()
        // Waiting here makes auto mode choose from the list fetched at start rather than from the
        // bundled one.
        waitFor { runBlocking { getServerList().first()?.fastest_server?.port } == HostApplication.node.port }
        runBlocking { setSelectServer(node, 2) }
    }

    private fun tap(id: Int) {
        compose.onNodeWithContentDescription(string(id)).performClick()
    }

    private fun connect() {
        tap(R.string.connect)
        waitForText(string(R.string.duration), 30000)
    }

    @Test
    fun connectOpensTheSuccessReportWithTheNode() {
        start(null)
        connect()
        assertTrue(SpeedVpnService.isConnected)
        // auto: the stored list's fastest server
        assertTrue(hasText("Frankfurt") && hasText("127.0.0.1"))
    }

    @Test
    fun disconnectOpensTheReportWithTheSessionDuration() {
        start(null)
        connect()
        (current as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // Back from the report to the home screen, which now shows the connected state.
        waitForText(string(R.string.vpn_connected))
        // 3,723,000 ms is 1 h 2 min 3 s, shown as 01:02:03. The text waited for leaves the last
        // digit open, because a few more seconds may pass before the disconnect.
        runBlocking { setConnectTime(System.currentTimeMillis() - 3_723_000) }
        tap(R.string.disconnect)
        waitForText("01:02:0", 30000)
        assertFalse(SpeedVpnService.isConnected)
    }

    @Test
    fun refusedVpnPermissionReturnsHomeToIdle() {
        start(null)
        // A non-null prepare intent makes the app ask for consent, which shows up in
        // systemIntents.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        tap(R.string.connect)
        waitFor { systemIntents.isNotEmpty() }
        assertTrue(hasText(string(R.string.connecttiong)))
        answer(false)
        waitForText(string(R.string.not_connect))
        assertFalse(hasText(string(R.string.connecttiong)))
        // A refusal leaves the service in STOPPED, not in FAILED.
        assertEquals(SpeedVpnService.State.STOPPED, SpeedVpnService.state.value)
    }

    @Test
    fun deadNodeOpensTheErrorScreenWhoseRetryOpensTheServerList() {
        // The port is released as soon as it is known, so connecting to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        start(NodeBean(city = "Nowhere", ip = "127.0.0.1", port = closed, password = "stand-in-node", method = "aes-256-cfb"))
        tap(R.string.connect)
        waitForText(string(R.string.error_title), 30000)
        assertFalse(SpeedVpnService.isConnected)
        // retry: the button at the foot of the screen
        val retry = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom }.id
        compose.onNode(SemanticsMatcher("retry") { it.id == retry }).performClick()
        waitForText(string(R.string.fastest_server))
    }

    @Test
    fun choosingAServerConnectsToIt() {
        start(null)
        // The auto label opens the server list, and tapping a city there connects straight away.
        click(string(R.string.auto))
        click("New York")
        waitForText(string(R.string.duration), 30000)
        assertTrue(SpeedVpnService.isConnected)
        assertEquals("New York", SpeedVpnService.node?.city)
    }
}
