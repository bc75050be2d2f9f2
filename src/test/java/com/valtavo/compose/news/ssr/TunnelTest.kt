/*
 * Tests the tunnel on loopback against a VpnNode: LocalRelay carrying bytes to an echo server,
 * SpeedVpnService rewriting a TCP packet read from the interface toward the relay and mapping the
 * reply back, failure on a dead port or wrong password, and the latency probe of
 * ServerListViewModel. The interface is simulated by swapping SpeedVpnService.openTun for a pair
 * of streams backed by queues. tearDown stops the service, puts back the openTun value saved at
 * construction and closes the node. connect starts the service with a NodeBean extra and waits up
 * to 15 s for the state to become CONNECTED or FAILED.
 */
package com.valtavo.compose.news.ssr

import android.content.Intent
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.ssr.SpeedVpnService.State
import com.valtavo.compose.news.ssr.pipes.ss.CryptFactory
import com.valtavo.compose.news.ui.servers.ServerListViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.VpnNode
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val node = VpnNode()
    private val loopback = InetAddress.getLoopbackAddress()
    private val openTun = SpeedVpnService.openTun

    private fun bean(port: Int = node.port, password: String = "stand-in-node") =
        NodeBean(ip = loopback.hostAddress, port = port, password = password, method = "aes-256-cfb")

    @After
    fun tearDown() {
        SpeedVpnService.stop(RuntimeEnvironment.getApplication())
        SpeedVpnService.openTun = openTun
        node.close()
    }

    private fun connect(target: NodeBean): State {
        val intent = Intent().putExtra(SpeedVpnService.NODE, target)
        Robolectric.buildService(SpeedVpnService::class.java, intent).create().startCommand(0, 1)
        return runBlocking { withTimeout(15000) { SpeedVpnService.state.first { it == State.CONNECTED || it == State.FAILED } } }
    }

    @Test
    fun relayCarriesBytesThroughTheNodeToTheTarget() {
        val echo = ServerSocket(0, 50, loopback)
        // A daemon thread, so that an accept that never returns cannot keep the JVM alive. It
        // echoes input back until the client closes.
        thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        LocalRelay(bean()) { true }.apply { start() }.use { relay ->
            Socket().use { socket ->
                socket.bind(InetSocketAddress(loopback, 0))
                // The relay looks up the target by the client's source port. The socket is
                // therefore bound first, to learn that port, and the mapping is registered before
                // connecting.
                relay.sessions[socket.localPort] = InetSocketAddress(loopback, echo.localPort)
                socket.connect(InetSocketAddress(loopback, relay.port))
                // A lost reply then fails the read after five seconds instead of hanging the test.
                socket.soTimeout = 5000
                socket.getOutputStream().write("ping".toByteArray())
                val reply = ByteArray(4)
                DataInputStream(socket.getInputStream()).readFully(reply)
                assertEquals("ping", String(reply))
            }
        }
        echo.close()
    }

    @Test
    fun interfaceTcpPacketGoesToTheRelayAndTheReplyComesBack() {
        val toTun = LinkedBlockingQueue<ByteArray>()
        val fromTun = LinkedBlockingQueue<ByteArray>()
        SpeedVpnService.openTun = {
            object : InputStream() {
                override fun read() = throw UnsupportedOperationException()
                /**
                 * Each read hands over one whole queued packet. The empty array put by close reads
                 * as -1, the end of the stream.
                 */
                override fun read(b: ByteArray, off: Int, len: Int) =
                    toTun.take().also { it.copyInto(b, off) }.size.takeIf { it > 0 } ?: -1
                override fun close() = toTun.put(ByteArray(0))
            } to object : OutputStream() {
                override fun write(b: Int) = throw UnsupportedOperationException()
                /**
                 * Copies the bytes, since the caller may reuse its buffer after write returns.
                 */
                override fun write(b: ByteArray, off: Int, len: Int) = fromTun.put(b.copyOfRange(off, off + len))
            }
        }
        assertEquals(State.CONNECTED, connect(bean()))
        val local = InetAddress.getByName(SpeedVpnService.ADDRESS).address
        val target = byteArrayOf(127, 0, 0, 2)
        toTun.put(packet(local, 40000, target, 80))
        // The rewritten SYN swaps the addresses, so it now runs from the target to the local
        // address. It keeps the client's port 40000 as its source, and its destination is the
        // relay's port, not 80.
        val toRelay = ByteBuffer.wrap(fromTun.poll(5, TimeUnit.SECONDS))
        assertTrue(valid(toRelay.array()))
        assertArrayEquals(target, toRelay.array().copyOfRange(12, 16))
        assertArrayEquals(local, toRelay.array().copyOfRange(16, 20))
        // getShort reads 40000 as -25536 because it exceeds Short.MAX_VALUE. Masking with 0xffff
        // restores 40000.
        assertEquals(40000, toRelay.getShort(20).toInt() and 0xffff)
        val relayPort = toRelay.getShort(22).toInt() and 0xffff
        assertNotEquals(80, relayPort)

        // A reply from the relay port back to the client, as the relay would send it.
        toTun.put(packet(local, relayPort, target, 40000))
        val back = ByteBuffer.wrap(fromTun.poll(5, TimeUnit.SECONDS))
        assertTrue(valid(back.array()))
        assertArrayEquals(target, back.array().copyOfRange(12, 16))
        assertArrayEquals(local, back.array().copyOfRange(16, 20))
        // The reply now appears to come from the target's port 80. No mask is needed, because 80
        // fits in a positive Short.
        assertEquals(80, back.getShort(20).toInt())
        assertEquals(40000, back.getShort(22).toInt() and 0xffff)
    }

    @Test
    fun deadNodeAndWrongPasswordFail() {
        // The port was bound and released, so connecting to it is refused.
        val closed = ServerSocket(0, 50, loopback).run { close(); localPort }
        assertEquals(State.FAILED, connect(bean(port = closed)))
        assertEquals(State.FAILED, connect(bean(password = "wrong")))
    }

    @Test
    fun probeMeasuresTheNodeAndGivesMinusOneForAClosedPort() {
        val closed = ServerSocket(0, 50, loopback).run { close(); localPort }
        // a node whose short reply comes in two parts, then the end of the stream
        val split = ServerSocket(0, 50, loopback)
        thread(isDaemon = true) {
            split.accept().use { socket ->
                socket.getInputStream().read(ByteArray(512))
                val reply = CryptFactory.get("aes-256-cfb", "stand-in-node").encrypt("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                // The first write ends at 16 bytes, the length of an AES block. The rest follows
                // 100 ms later, so the probe has to join two reads.
                socket.getOutputStream().apply { write(reply, 0, 16); flush(); Thread.sleep(100); write(reply, 16, reply.size - 16) }
            }
        }
        val model = ServerListViewModel()
        runBlocking {
            assertTrue(model.probeLatency(bean()).first().first >= 0)
            // A reachable node gives a non-negative first value, and the refused port gives -1.
            assertEquals(-1L, model.probeLatency(bean(port = closed)).first().first)
            assertTrue(model.probeLatency(bean(port = split.localPort)).first().first >= 0)
        }
        split.close()
    }

    /** IPv4 + TCP SYN, checksums left for the code under test to fill. */
    private fun packet(src: ByteArray, srcPort: Int, dst: ByteArray, dstPort: Int): ByteArray =
        ByteBuffer.allocate(40).put(0x45).put(0).putShort(40).putInt(0).put(64).put(6).putShort(0).put(src).put(dst)
            .putShort(srcPort.toShort()).putShort(dstPort.toShort()).putInt(1).putInt(0)
            .put(0x50).put(2).putShort(-1).putInt(0).array()

    private fun valid(p: ByteArray): Boolean {
        // A 16-bit ones'-complement sum over big-endian byte pairs, starting from start. Both
        // ranges used below have an even length.
        fun sum(from: Int, to: Int, start: Long): Long {
            var s = start
            for (i in from until to step 2) s += (p[i].toInt() and 255 shl 8) or (p[i + 1].toInt() and 255)
            // Folds each carry above 16 bits back into the low half until none is left.
            while (s shr 16 != 0L) s = (s and 0xffff) + (s shr 16)
            return s
        }
        // A header is correct when its sum, checksum field included, is 0xffff. The TCP sum starts
        // from the pseudo-header: protocol 6 plus the TCP length (40 − 20 = 20), giving 26, and
        // then the two addresses in bytes 12 to 20.
        return sum(0, 20, 0) == 0xffffL && sum(20, p.size, sum(12, 20, 6L + p.size - 20)) == 0xffffL
    }
}
