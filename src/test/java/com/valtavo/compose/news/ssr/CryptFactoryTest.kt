/*
 * Checks every cipher that CryptFactory reports, and that six named ones are among them. For each
 * cipher, 1000 bytes encrypted by one instance must be decrypted by a fresh instance fed five-byte
 * chunks. The encryptOnce/decryptOnce pair must round-trip, and an instance made with another
 * password must not recover the data. An unknown name gives null from get and false from
 * isCipherExisted.
 */
package com.valtavo.compose.news.ssr

import com.valtavo.compose.news.ssr.pipes.ss.CryptFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class CryptFactoryTest {

    @Test
    fun everyCipherRoundTripsAndUnknownNamesGiveNull() {
        // The bytes count 0 to 255 and repeat, so any shifted, lost or doubled chunk changes the
        // output.
        val data = ByteArray(1000) { it.toByte() }
        val names = CryptFactory.getSupportedCiphers()
        assertTrue(names.containsAll(listOf("aes-256-cfb", "aes-128-ctr", "camellia-256-cfb", "bf-cfb", "chacha20-ietf", "salsa20")))
        for (name in names) {
            val sent = CryptFactory.get(name, "secret").encrypt(data)
            val received = ByteArrayOutputStream()
            val receiver = CryptFactory.get(name, "secret")
            // In pieces, the IV split over two of them
            sent.toList().chunked(5).forEach { receiver.decrypt(it.toByteArray(), received) }
            assertArrayEquals(name, data, received.toByteArray())
            val once = CryptFactory.get(name, "secret")
            assertArrayEquals(name, data, once.decryptOnce(once.encryptOnce(data)))
            assertFalse(name, data.contentEquals(CryptFactory.get(name, "other").decryptOnce(once.encryptOnce(data))))
        }
        assertNull(CryptFactory.get("rc4-unknown", "secret"))
        assertFalse(CryptFactory.isCipherExisted("rc4-unknown"))
    }
}
