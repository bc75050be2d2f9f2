// Stand-in for a VPN node, on loopback: the app's tunnel protocol (target address first, every byte
// through the node's cipher), relaying to the target both ways; answers the line probe (detector
// message under the CryptoUtil layer) with an HTTP status line.
package stubs.server

import com.valtavo.compose.news.ssr.pipes.ss.CryptFactory
import com.valtavo.compose.news.ssr.pipes.ss.ICrypt
import crypto.CryptoUtil
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Accepts loopback connections, each on its own daemon thread with a fresh cipher from
 * CryptFactory. It decrypts incoming bytes until a whole target header (type 1, 3 or 4, then the
 * address and two port bytes) has arrived. It then connects to that target and relays both ways,
 * decrypting upstream and encrypting downstream. A message that CryptoUtil decrypts to a first
 * byte of 6 gets STATUS instead.
 */
class VpnNode(port: Int = 0, private val method: String = "aes-256-cfb", private val password: String = "stand-in-node") :
    Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "vpn-node") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { try { client.use { serve(it) } } catch (e: Exception) { } }
            }
        }
    }

    override fun close() = server.close()

    private fun serve(client: Socket) {
        val cipher = CryptFactory.get(method, password)
        val input = client.getInputStream()
        val buf = ByteArray(8192)
        val plain = ByteArrayOutputStream()
        var head: Int
        do {
            val n = input.read(buf)
            if (n < 0) return
            cipher.decrypt(buf, n, plain)
            if (isProbe(plain.toByteArray())) {
                client.getOutputStream().write(cipher.encrypt(STATUS.toByteArray()))
                return
            }
            head = headerLength(plain.toByteArray())
            if (head == 0) return
        } while (head < 0)
        val p = plain.toByteArray()
        val port = (p[head - 2].toInt() and 255 shl 8) or (p[head - 1].toInt() and 255)
        val address = if (p[0].toInt() == 3) InetSocketAddress(String(p, 2, head - 4), port)
        else InetSocketAddress(InetAddress.getByAddress(p.copyOfRange(1, head - 2)), port)
        Socket().use { target ->
            target.connect(address, 3000)
            target.getOutputStream().write(p, head, p.size - head)
            val down = thread(isDaemon = true) {
                runCatching { relay(target.getInputStream(), client.getOutputStream(), cipher, true) }
                runCatching { client.shutdownOutput() }
            }
            runCatching { relay(input, target.getOutputStream(), cipher, false) }
            runCatching { target.shutdownOutput() }
            down.join()
        }
    }

    private fun relay(from: InputStream, to: OutputStream, cipher: ICrypt, encrypt: Boolean) {
        val buf = ByteArray(8192)
        val out = ByteArrayOutputStream()
        while (true) {
            val n = from.read(buf)
            if (n < 0) return
            out.reset()
            if (encrypt) cipher.encrypt(buf, n, out) else cipher.decrypt(buf, n, out)
            out.writeTo(to)
        }
    }

    /** 1 = IPv4, 4 = IPv6, 3 = name; -1 while incomplete, 0 for anything else. */
    private fun headerLength(p: ByteArray): Int {
        if (p.isEmpty()) return -1
        val length = when (p[0].toInt()) {
            1 -> 7
            4 -> 19
            3 -> if (p.size < 2) return -1 else 4 + (p[1].toInt() and 255)
            else -> return 0
        }
        return if (p.size >= length) length else -1
    }

    private fun isProbe(p: ByteArray) =
        runCatching { CryptoUtil.decrypt(p, CryptoUtil.keyOf(""))[0] == 6.toByte() }.getOrDefault(false)

    private companion object {
        const val STATUS = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
    }
}
