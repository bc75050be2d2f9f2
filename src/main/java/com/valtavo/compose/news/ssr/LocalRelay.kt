/*
 * Runs one NIO selector loop on its own thread. A server socket on an ephemeral port accepts the
 * connections that PacketLoop redirects, and each one is paired with a pipe to the node that
 * carries the original target. close() only sets a flag and wakes the selector. The thread itself
 * then disposes every pipe and closes the selector and the server.
 */
package com.valtavo.compose.news.ssr

import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.ssr.pipes.PlainTunnelPipe
import com.valtavo.compose.news.ssr.pipes.SsTunnelPipe
import com.valtavo.compose.news.ssr.pipes.TunnelPipe
import com.valtavo.compose.news.ssr.pipes.ss.CryptFactory
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Local TCP relay: each accepted connection is looked up by its source port in [sessions] (filled by
 * the NAT of [PacketLoop]) and piped to its target through the node.
 */
class LocalRelay(private val node: NodeBean, private val protect: (Socket) -> Boolean) :
    Thread("relay"), Closeable {

    val sessions = ConcurrentHashMap<Int, InetSocketAddress>()
    private val selector = Selector.open()
    private val server = ServerSocketChannel.open().apply {
        // Port 0 lets the system pick a free port, which port then exposes to PacketLoop.
        bind(InetSocketAddress(0))
        configureBlocking(false)
        register(selector, SelectionKey.OP_ACCEPT)
    }
    val port: Int = server.socket().localPort
    /**
     * A node without a port is reached on 443.
     */
    private val nodeAddress = InetSocketAddress(node.ip, node.port ?: 443)

    @Volatile
    private var running = true

    override fun run() {
        while (running) {
            try {
                selector.select()
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Selected keys are removed by hand, or the next select would report them
                    // again.
                    keys.remove()
                    if (!key.isValid) continue
                    if (key.isAcceptable) {
                        accept()
                        continue
                    }
                    val pipe = key.attachment() as TunnelPipe
                    if (key.isConnectable) pipe.onConnectable()
                    else if (key.isReadable) pipe.onReadable()
                    // isValid is checked again because a read just above can dispose the pipe and
                    // cancel its key.
                    if (key.isValid && key.isWritable) pipe.onWritable()
                }
            } catch (e: IOException) {
                break
            }
        }
        // Runs after the loop exits through close() or an IOException, so no pipe is left open.
        selector.keys().forEach { (it.attachment() as? TunnelPipe)?.dispose() }
        selector.close()
        server.close()
    }

    private fun accept() {
        val local = server.accept() ?: return
        // The accepted socket's remote port is the app's original source port, which PacketLoop
        // kept. A connection with no entry in sessions is closed.
        val target = sessions[local.socket().port] ?: return local.close()
        val inner = PlainTunnelPipe(local, selector)
        val outer = try {
            // A failure to set up the pipe to the node closes the app-side connection.
            SsTunnelPipe(target, selector, nodeAddress, CryptFactory.get(node.method ?: "", node.password))
        } catch (e: IOException) {
            return local.close()
        }
        inner.setPartner(outer)
        outer.setPartner(inner)
        // Protecting the node socket keeps it outside the VPN interface, so its traffic does not
        // loop back into the tunnel.
        protect(outer.channel.socket())
        try {
            outer.connect()
        } catch (e: IOException) {
            // Disposing outer also disposes inner through its partner link.
            outer.dispose()
        }
    }

    override fun close() {
        running = false
        selector.wakeup()
    }
}
