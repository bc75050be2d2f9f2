/*
 * Asks the Firebase callable function servers for the server list: it encrypts the JSON of a
 * device-info map, sends it Base64-encoded with a hex digest of the ciphertext as key, then
 * decrypts the reply. The completion listener sends ("function", data) or null into the producer
 * channel and closes it, and awaitClose keeps the producer suspended until then.
 */
package com.valtavo.compose.news.data

import android.util.Base64
import android.util.Log
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.CipherUtil
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first
import org.json.JSONObject

suspend fun ProducerScope<Pair<String,String>?>.serverFunction(position: String) {

    val map = hashMapOf(
        "os" to "android",
         "os-version" to AppInfo.getOsVersion(),
        "device-model" to AppInfo.getDeviceModel(),
        "uuid" to AppInfo.getInstallId(),
        "product-id" to "20004",
        "app-version" to AppInfo.getAppVersionName(),
        "time" to (System.currentTimeMillis() / 1000),
        "idfa" to getGoogleId().first(),
        "position" to position,
        "call_method" to "function",
        "is_connect" to  SpeedVpnService.isConnected.toString(),
    )

    val gson = Gson()

    val needData = gson.toJson(map)
    val encrypted = ApiServers.holder.encrypt(needData.toByteArray())
    val encryptedBase64 = Base64.encodeToString(encrypted, Base64.DEFAULT)

    // The key is the digest of the encrypted bytes, not of the Base64 text.
    val sign = CipherUtil.toHex(CipherUtil.digest(encrypted))
    val request = Firebase.functions.getHttpsCallable("servers")
        .call(
            hashMapOf(
                Pair("data", encryptedBase64),
                Pair("key", sign)
            )
        )
    // Both branches send and then close(), as does a reply that cannot be read; without close(),
    // awaitClose would never return.
    request.addOnCompleteListener { task -> runCatching {
        if (task.isSuccessful) {
            AnalyticsUtil.logEvent("function_success", ServersFunctionSuccessLog())
            Log.d(
                ApiServers.tag,
                "getServer function data:${task.result.data}"
            )
            val reply = task.result.data
            // A reply that is not a String throws here, and runCatching turns that into a null
            // send and close.
            val decodeData = Base64.decode(reply as String, Base64.DEFAULT)
            val decrypted = ApiServers.holder.decrypt(decodeData)
            if (decrypted != null) {
                val decodeJsonObject = JSONObject(String(decrypted))
                val data = decodeJsonObject.getJSONObject("data").toString()
                ApiServersGetServerFunctionScope.launchSave(data)
                // trySend is used because the listener is not a coroutine; a value the channel
                // cannot take is dropped.
                trySend( Pair("function",data))
            } else {
                trySend( null)
            }
            close()
        } else {
            (task.exception)?.let {
                Firebase.crashlytics.log("servers")
                Firebase.crashlytics.recordException(it)
            }
            trySend( null)
            close()
        }
    }.onFailure { trySend(null); close() } }
    awaitClose(EmptyCloseBlock())
}
