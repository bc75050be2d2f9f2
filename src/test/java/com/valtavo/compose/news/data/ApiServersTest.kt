/*
 * Tests ApiServers against the backend shared through HostApplication. The tests cover the
 * fallback across the three server-list sources, null results for garbled or unsealed replies,
 * storage of the fetched list in the preferences DataStore, the probe report and the ad revenue
 * form. Faults are switched on for each endpoint through the backend's failing, garbled and
 * unsealed sets. tearDown empties those sets, because the backend itself is not restarted between
 * tests. Suspending calls go through await, and effects that land later on other threads are
 * polled with until.
 */
package com.valtavo.compose.news.data

import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.emptyPreferences
import com.google.gson.Gson
import com.valtavo.compose.news.HostApplication
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.bean.ServerListBean
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class ApiServersTest {
    private val backend = HostApplication.backend
    private val nodePort = HostApplication.node.port
    private val sources = listOf("getBestServers", "servers", "serversIndia")

    @After
    fun tearDown() {
        backend.failing.clear()
        backend.garbled.clear()
        backend.unsealed.clear()
    }

    /** Runs block off the main thread while the main looper delivers the callables' results. */
    private fun <T> await(block: suspend () -> T): T {
        // supplyAsync runs block on the common pool, which leaves this thread free to pump the
        // main looper in the loop below.
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A failure inside block is rethrown here wrapped in an ExecutionException.
        return result.get()
    }

    private fun until(check: () -> Boolean) {
        // 1000 polls of 10 ms, about ten seconds.
        repeat(1000) { if (check()) return; Thread.sleep(10) }
        error("timed out")
    }

    @Test
    fun getServerFallsBackWhenASourceFailsAndGivesNullWhenAllFail() {
        backend.failing += listOf("getBestServers", "servers")
        // With the first two sources failing, the answer comes from the third one, reported as
        // functionIndia. Its fastest server points at the test node's port. If the result were
        // null, !! would fail the test.
        val (way, json) = await { ApiServers.getServer("list") }!!
        assertEquals("functionIndia", way)
        assertEquals(nodePort, Gson().fromJson(json, ServerListBean::class.java).fastest_server?.port)

        // Once all three sources fail, there is nothing left to fall back on, so the result is
        // null.
        backend.failing += sources
        assertNull(await { ApiServers.getServer("list") })
    }

    @Test
    fun undecryptableOrUnsealedReplyGivesNull() {
        backend.garbled += sources
        assertNull(await { ApiServers.getServer("update") })
        backend.garbled.clear()
        // detectinfo is added so that reportDetect also receives an unsealed reply.
        backend.unsealed += sources + "detectinfo"
        assertNull(await { ApiServers.getServer("update") })
        assertNull(await { ApiServers.reportDetect(NodeBean(ip = "127.0.0.1", port = 4242, password = "p"), 42) })
    }

    @Test
    fun bundledListBeforeAnyFetchAndStoredListSurvivesRestart() {
        var bundled: ServerListBean? = null
        // Feeding empty preferences to the collector shows what it yields when nothing is stored:
        // the bundled list, whose fastest server is de1.node.example.
        runBlocking { ServerListCollector<Any>(FlowCollector { bundled = it }).emit(emptyPreferences()) }
        assertEquals("de1.node.example", bundled?.fastest_server?.ip)

        assertNotNull(await { ApiServers.getServer("init") })
        val files = getApplication().filesDir
        var restarts = 0
        until {
            // Each attempt copies the live file under a new name and opens a new DataStore on the
            // copy, reading it as a restarted app would. copyTo refuses to overwrite an existing
            // file, so the counter in the name must change on every attempt.
            val copy = File(files, "restart${restarts++}.preferences_pb")
            File(files, "datastore/speedvpn.preferences_pb").copyTo(copy)
            val stored = runBlocking { PreferenceDataStoreFactory.create { copy }.data.first() }[getServerListKey()]
            // A default server on the node's port shows that the fetched list, not the bundled
            // one, was written.
            stored != null && Gson().fromJson(stored, ServerListBean::class.java).default_server?.port == nodePort
        }
    }

    @Test
    fun probeResultIsReportedAsLineTtl() {
        assertNotNull(await { ApiServers.reportDetect(NodeBean(ip = "127.0.0.1", port = 4242, password = "p"), 42) })
        // The received values are Doubles, so comparing them with the Int 4242 would never match.
        assertTrue(backend.received("detectinfo").any { it["line-port"] == 4242.0 && it["line-ttl"] == 42.0 })
    }

    @Test
    fun paidAdEventPostsTheRevenueForm() {
        ApiServers.reportAdRevenue(1500000, "USD", 1, "unit-1", "net", "connect", "splash")
        val expected = mapOf("revenue" to "1500000", "currency" to "USD", "ad_unit_id" to "unit-1", "ad_position" to "connect", "ad_loading_position" to "splash")
        // The form carries strings, so 1500000 is sent as "1500000". Only the listed keys are
        // checked, and any others in the form are ignored.
        until { backend.received("admobRevenue").any { form -> expected.all { form[it.key] == it.value } } }
    }
}
