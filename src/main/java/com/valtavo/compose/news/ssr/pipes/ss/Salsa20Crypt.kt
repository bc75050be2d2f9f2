/*
 * Covers three stream ciphers that share a 32-byte key. The constructor picks the IV size from the
 * name, createCipher picks the engine, and keying and the IV are left to the base class.
 */
package com.valtavo.compose.news.ssr.pipes.ss

import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.engines.Salsa20Engine

/**
 * Salsa20 and ChaCha20: "salsa20", "chacha20" (8-byte IV), "chacha20-ietf" (12-byte IV).
 */
class Salsa20Crypt(method: String, password: String) :
    CryptBase(method, password, 32, if (method == "chacha20-ietf") 12 else 8) {

    /**
     * Any name other than "salsa20" and "chacha20" falls through to ChaCha7539Engine, the
     * 12-byte-nonce variant that matches the 12-byte IV set for "chacha20-ietf".
     */
    override fun createCipher(): StreamCipher = when (method) {
        "salsa20" -> Salsa20Engine()
        "chacha20" -> ChaChaEngine()
        else -> ChaCha7539Engine()
    }

    companion object {
        /**
         * Maps each of the three names to this class's name.
         */
        fun getCiphers(): Map<String, String> =
            listOf("salsa20", "chacha20", "chacha20-ietf").associateWith { Salsa20Crypt::class.java.name }
    }
}
