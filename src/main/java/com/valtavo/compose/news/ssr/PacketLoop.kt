/*
 * Reads packets from the interface on its own thread. TCP packets are rewritten in place, their
 * checksums are redone and they are written back. DNS queries are copied and answered on a cached
 * thread pool, so a slow reply does not stall reading. Both threads write through send(), which
 * locks output. The loop ends when the stream ends or throws, and then it stops the DNS threads.
 */
package com.valtavo.compose.news.ssr

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * Reads IPv4 packets from the interface. TCP is turned around to the relay (NAT: the app's packet
 * comes back to [local] from its target's address, the relay's reply goes back as the target's);
 * DNS goes out over a protected UDP socket. Anything else is dropped.
 */
class PacketLoop(
    private val input: InputStream,
    private val output: OutputStream,
    private val local: ByteArray,
    private val relay: LocalRelay,
    private val protect: (DatagramSocket) -> Unit,
) : Thread("tun") {

    private val dns = Executors.newCachedThreadPool()

    override fun run() {
        // Each read from the interface returns one whole packet into this buffer.
        val packet = ByteArray(32767)
        try {
            while (true) {
                val n = input.read(packet)
                if (n < 0) break
                // Anything shorter than a minimal 20-byte IPv4 header, or with a version other
                // than 4, is skipped. The IHL counts 32-bit words, so a first byte of 0x45 gives 5
                // × 4 = 20 bytes.
                if (n < 20 || packet[0].toInt() shr 4 != 4) continue
                val ihl = (packet[0].toInt() and 15) * 4
                // Byte 9 is the IP protocol: 6 is TCP and 17 is UDP. Only UDP sent to port 53 is
                // handled.
                when (packet[9].toInt()) {
                    6 -> tcp(packet, n, ihl)
                    17 -> if (u16(packet, ihl + 2) == 53) {
                        // The query is copied because the next read reuses packet.
                        val query = packet.copyOf(n)
                        dns.execute { dns(query, ihl) }
                    }
                }
            }
        } catch (e: IOException) {
        }
        dns.shutdownNow()
    }

    private fun tcp(p: ByteArray, n: Int, ihl: Int) {
        // Only packets whose source is the interface address are rewritten; all others are
        // dropped.
        if ((0 until 4).any { p[12 + it] != local[it] }) return
        val srcPort = u16(p, ihl)
        val dstPort = u16(p, ihl + 2)
        if (srcPort == relay.port) {
            val target = relay.sessions[dstPort] ?: return
            put16(p, ihl, target.port)
        } else {
            relay.sessions[srcPort] = InetSocketAddress(InetAddress.getByAddress(p.copyOfRange(16, 20)), dstPort)
            put16(p, ihl + 2, relay.port)
        }
        // The new source is the old destination, and the destination becomes the interface
        // address.
        System.arraycopy(p, 16, p, 12, 4)
        System.arraycopy(local, 0, p, 16, 4)
        // 16 is the checksum offset inside the TCP header.
        send(p, n, ihl, 16)
    }

    private fun dns(q: ByteArray, ihl: Int) {
        try {
            DatagramSocket().use { socket ->
                protect(socket)
                // A reply slower than 5 seconds, or any error, is dropped silently, so that query
                // gets no answer.
                socket.soTimeout = 5000
                val server = InetAddress.getByAddress(q.copyOfRange(16, 20))
                // The UDP payload starts after the 8-byte UDP header and goes to the query's own
                // destination server.
                socket.send(DatagramPacket(q, ihl + 8, q.size - ihl - 8, server, 53))
                val answer = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(answer)
                // Builds a 20-byte IPv4 header and an 8-byte UDP header in front of the answer, so
                // a 100-byte answer gives 128 bytes. The addresses are swapped, and the source
                // port is 53.
                val r = ByteArray(28 + answer.length)
                r[0] = 0x45
                put16(r, 2, r.size)
                r[8] = 64
                r[9] = 17
                System.arraycopy(q, 16, r, 12, 4)
                System.arraycopy(q, 12, r, 16, 4)
                put16(r, 20, 53)
                put16(r, 22, u16(q, ihl))
                put16(r, 24, 8 + answer.length)
                System.arraycopy(answer.data, 0, r, 28, answer.length)
                // 6 is the checksum offset inside the UDP header.
                send(r, r.size, 20, 6)
            }
        } catch (e: Throwable) {
        }
    }

    /** Sets the IP and transport checksums and writes the packet to the interface. */
    private fun send(p: ByteArray, n: Int, ihl: Int, checksumAt: Int) {
        // The checksum field is zeroed first because the sum covers it.
        put16(p, 10, 0)
        put16(p, 10, checksum(sum(p, 0, ihl)))
        put16(p, ihl + checksumAt, 0)
        // The pseudo-header sum is the source and destination addresses (8 bytes from offset 12),
        // the protocol and the transport length n − ihl.
        val pseudo = sum(p, 12, 8) + p[9] + (n - ihl)
        put16(p, ihl + checksumAt, checksum(pseudo + sum(p, ihl, n - ihl)))
        synchronized(output) { output.write(p, 0, n) }
    }

    private fun sum(p: ByteArray, off: Int, len: Int): Long {
        var s = 0L
        for (i in 0 until len step 2) {
            // Adds big-endian 16-bit words; an odd final byte is padded with a zero low byte.
            s += (p[off + i].toInt() and 255 shl 8) or (if (i + 1 < len) p[off + i + 1].toInt() and 255 else 0)
        }
        return s
    }

    private fun checksum(sum: Long): Int {
        var s = sum
        // Folds the carries back in, then inverts. For example, 0x12345 folds to 0x2346 and gives
        // 0xDCB9.
        while (s shr 16 != 0L) s = (s and 0xffff) + (s shr 16)
        return s.inv().toInt() and 0xffff
    }

    private fun u16(p: ByteArray, at: Int) = (p[at].toInt() and 255 shl 8) or (p[at + 1].toInt() and 255)

    private fun put16(p: ByteArray, at: Int, value: Int) {
        p[at] = (value shr 8).toByte()
        p[at + 1] = value.toByte()
    }
}
