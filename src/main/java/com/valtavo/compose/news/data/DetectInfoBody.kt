/*
 * Builds a report about the device and a line, encrypts it, and sends it to the "detectinfo"
 * Firebase callable, emitting the decrypted reply into the producing channel. The payload goes
 * through Gson to JSON, is encrypted by ApiServers.holder and Base64 encoded, and a hex digest of
 * the ciphertext is sent alongside as the key. The completion listener sends one value, either a
 * decoded string or null, and then closes the channel.
 */
package com.valtavo.compose.news.data

import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.CipherUtil
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first

internal suspend fun ProducerScope<String?>.detectInfoBody(nodeEntity: NodeBean, ttl: Int) {
    val body = hashMapOf<String, Any?>(
        "line-ip" to nodeEntity.ip,
        "line-port" to nodeEntity.port,
        "line-ttl" to ttl,
        "os" to "android",
        "os-version" to AppInfo.getOsVersion(),
        "device-model" to AppInfo.getDeviceModel(),
        "uuid" to AppInfo.getInstallId(),
        "product-id" to "20008",
        "app-version" to AppInfo.getAppVersionName(),
        "time" to System.currentTimeMillis() / 1000,
        "idfa" to getGoogleId().first(),
        "crc" to "CRC_TOKEN_PLACEHOLDER",
    )

    // Default Gson skips null map values, so a null idfa leaves that key out of the JSON.
    val json = Gson().toJson(body)
    val value = ApiServers.holder.encrypt(json.toByteArray())
    // The DEFAULT flag inserts line breaks into the encoded text.
    val encodeValue = android.util.Base64.encodeToString(value, android.util.Base64.DEFAULT)
    // key is derived from the encrypted payload
    val key = CipherUtil.toHex(CipherUtil.digest(value))
    Firebase.functions.getHttpsCallable("detectinfo").call(hashMapOf("data" to encodeValue, "key" to key)).addOnCompleteListener {
        if (it.isSuccessful) {
            AnalyticsUtil.logEvent("function_success") {
                param(
                    "name",
                    "detectinfo"
                )
            }
            // Expects the callable to return base64 text. If it cannot be read or decrypt yields
            // null, null is sent.
            trySend(runCatching {
                ApiServers.holder.decrypt(
                    android.util.Base64.decode(
                        it.result.data as String,
                        android.util.Base64.DEFAULT
                    )
                )?.toString(
                    Charsets.UTF_8
                )
            }.getOrNull())
            // Closing lets awaitClose return, so the producer ends after this single emission.
            close()
        } else {
            AnalyticsUtil.logEvent("function_error") {
                param(
                    "name",
                    "detectinfo"
                )
            }
            trySend(null)
            close()
        }
    }
    // Suspends until the listener calls close() or the collector cancels.
    awaitClose {}
}
