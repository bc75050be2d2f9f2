/*
 * Hashes bytes with SHA-256 and writes bytes as lowercase hex, two digits each, so -1 becomes
 * "ff".
 */
package com.valtavo.compose.news.utils

import java.security.MessageDigest

object CipherUtil {

    fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
