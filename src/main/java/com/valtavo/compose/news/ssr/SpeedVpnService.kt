/*
 * Keeps one running instance. Each start calls close(), which bumps the session counter, and hands
 * the connect work to a thread tagged with the new value. The thread probes the node, starts
 * LocalRelay, builds an interface that routes all IPv4 through one DNS server, and starts
 * PacketLoop. It publishes the relay, the streams and CONNECTED only if its session is still
 * current, so the work of a later start or stop wins. State is a process-wide StateFlow, and the
 * server requests read isConnected from it.
 */
package com.valtavo.compose.news.ssr

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.annotation.VisibleForTesting
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.ssr.pipes.ss.CryptFactory
import crypto.CryptoUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.Closeable
import java.io.DataInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

/**
 * The VPN: started with a node, it checks the node, runs the local relay and the packet loop over
 * the interface, and reports its [State].
 */
class SpeedVpnService : VpnService() {

    enum class State { CONNECTING, CONNECTED, FAILED, STOPPED }

    companion object {
        const val NODE = "node"
        /**
         * The interface takes this address as a /32.
         */
        const val ADDRESS = "10.8.0.2"
        private const val DNS = "8.8.8.8"

        private val mutableState = MutableStateFlow(State.STOPPED)
        val state: StateFlow<State> = mutableState.asStateFlow()
        val isConnected get() = state.value == State.CONNECTED

        /** The node of the latest session; it stays after a stop for the report. */
        var node: NodeBean? = null
            private set

        /** Opens the configured interface; Robolectric has no TUN device, so tests put streams in its place. */
        @VisibleForTesting
        var openTun: (Builder) -> Pair<InputStream, OutputStream>? = { builder ->
            builder.establish()?.let { ParcelFileDescriptor.AutoCloseInputStream(it) to FileOutputStream(it.fileDescriptor) }
        }

        /**
         * stop() closes this instance; onDestroy clears it only if it is still this one.
         */
        private var running: SpeedVpnService? = null

        /**
         * STOPPED is set before stopService, so observers see it at once. onDestroy keeps it, or
         * keeps FAILED.
         */
        fun stop(context: Context) {
            running?.close()
            mutableState.value = State.STOPPED
            context.stopService(Intent(context, SpeedVpnService::class.java))
        }
    }

    private var session = 0
    private var relay: LocalRelay? = null
    private var tun: Pair<InputStream, OutputStream>? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or wrong extra returns without touching state or the current session.
        val target = intent?.getSerializableExtra(NODE) as? NodeBean ?: return START_NOT_STICKY
        running = this
        // close() bumps the counter, so with session 3 the new id is 4, and an open thread still
        // holding 3 fails its check later. close() locks the same monitor and re-enters it.
        val id = synchronized(this) {
            close()
            node = target
            mutableState.value = State.CONNECTING
            session
        }
        // The probe and interface setup block, so they run off the main thread.
        thread(name = "vpn-open") { open(target, id) }
        return START_NOT_STICKY
    }

    private fun open(target: NodeBean, id: Int) {
        var relay: LocalRelay? = null
        var tun: Pair<InputStream, OutputStream>? = null
        try {
            // A false probe throws here and ends in FAILED.
            check(firstTunnel(target))
            relay = LocalRelay(target) { protect(it) }.apply { start() }
            val local = InetAddress.getByName(ADDRESS)
            val builder = Builder().setSession(target.city ?: ADDRESS).setMtu(1500).addAddress(local, 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0).addDnsServer(InetAddress.getByName(DNS))
            // establish() gives null when the app is not prepared for VPN; checkNotNull then
            // throws, which leads to FAILED.
            tun = checkNotNull(openTun(builder))
            val loop = PacketLoop(tun.first, tun.second, local.address, relay) { protect(it) }
            synchronized(this) {
                // For a stale session this throws, so the catch closes this thread's own relay and
                // streams and leaves the state alone.
                check(id == session)
                this.relay = relay
                this.tun = tun
                // The loop starts inside the lock, so a close() that follows already sees relay
                // and tun and closes them.
                loop.start()
                mutableState.value = State.CONNECTED
            }
        } catch (e: Throwable) {
            relay?.close()
            tun?.let { closeAll(it.first, it.second) }
            synchronized(this) {
                // Only the current session reports FAILED and stops the service.
                if (id == session) {
                    mutableState.value = State.FAILED
                    stopSelf()
                }
            }
        }
    }

    /**
     * A first tunnel to the node: the detector message, through the node's cipher, must come back
     * as an HTTP status line (a dead node or a wrong password fails here).
     */
    private fun firstTunnel(target: NodeBean): Boolean {
        val cipher = CryptFactory.get(target.method ?: "", target.password) ?: return false
        SocketChannel.open().use { channel ->
            val socket = channel.socket()
            protect(socket)
            // The probe socket is protected, so it goes around any active interface, and both
            // connecting and reading give up after 5 seconds.
            socket.connect(InetSocketAddress(target.ip, target.port ?: 443), 5000)
            socket.soTimeout = 5000
            val board = "android".toByteArray()
            // The message is one byte, a 2-byte big-endian length, then the board bytes; "android"
            // has 7 bytes, so the message is 10.
            val message = ByteBuffer.allocate(3 + board.size).put(6).putShort(board.size.toShort()).put(board).array()
            socket.getOutputStream().write(cipher.encrypt(CryptoUtil.encrypt(message, CryptoUtil.keyOf(""))))
            val reply = ByteArray(cipher.ivLength + 4)
            // readFully blocks until the IV length plus 4 bytes arrive, and throws on end of
            // stream or timeout.
            DataInputStream(socket.getInputStream()).readFully(reply)
            return String(cipher.decrypt(reply)) == "HTTP"
        }
    }

    @Synchronized
    private fun close() {
        // Bumping session invalidates any open thread that is still running.
        session++
        relay?.close()
        tun?.let { closeAll(it.first, it.second) }
        relay = null
        tun = null
    }

    /**
     * Each close is tried even when an earlier one throws.
     */
    private fun closeAll(vararg closeables: Closeable) = closeables.forEach { runCatching { it.close() } }

    /**
     * Runs when the system revokes the VPN, such as when another VPN starts.
     */
    override fun onRevoke() = stop(this)

    override fun onDestroy() {
        close()
        if (running === this) running = null
        // FAILED is kept so observers can see why the service ended.
        if (state.value != State.FAILED) mutableState.value = State.STOPPED
        super.onDestroy()
    }
}
