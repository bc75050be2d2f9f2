/*
 * Calls the serversIndia Firebase callable function with encrypted device details and turns its
 * encrypted reply into one value on a producer channel. runServerIndia builds a parameter map and
 * serializes it with Gson. It encrypts the JSON through ApiServers.holder, Base64-encodes it and
 * adds a hex key taken from a digest. It then suspends in awaitClose until the completion listener
 * closes the channel. handleServerIndiaResult decodes and decrypts the reply, caches the inner
 * data object on an IO coroutine and sends a ("functionIndia", json) pair, or null when the call
 * fails or decryption returns null.
 */
package com.valtavo.compose.news.data

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.CipherUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * 服务器India Flow相关代码块
 */
internal class ServerIndiaFlowBlock {
    companion object {
        /**
         * Reads exception, isSuccessful and result, so it must run only after the task completes.
         * A bad cast, Base64 or JSON error throws here without closing the channel, which the
         * caller's runCatching covers.
         */
        fun handleServerIndiaResult(
            channel: ProducerScope<Pair<String, String>?>,
            task: Task<HttpsCallableResult>
        ) {
            val exception = task.exception
            if (task.isSuccessful) {
                // 请求成功
                AnalyticsUtil.logEvent("function_success", ServersIndiaLog)
                // The callable must return a Base64 string; any other result type makes this cast
                // throw.
                val base64Str = task.result.data as String
                val byteArray = Base64.decode(base64Str, Base64.DEFAULT)
                val decrypted = ApiServers.holder.decrypt(byteArray)
                if (decrypted != null) {
                    val result = String(decrypted, Charsets.UTF_8)
                    val json = JSONObject(result)
                    // getJSONObject throws if the decrypted text has no object under data; only
                    // that inner object is cached and sent.
                    val data = json.getJSONObject("data")
                    val dataStr = data.toString()
                    // 缓存结果
                    CoroutineScope(Dispatchers.IO).launch {
                        // This cache write runs in its own IO scope, not tied to the channel, so
                        // it may finish after the channel has closed.
                        setServerList(serverList = dataStr)
                    }
                    // trySend never suspends; the first element of the pair names the source of
                    // the payload.
                    channel.trySend(Pair("functionIndia", dataStr))
                } else {
                    channel.trySend(null)
                }
                channel.close()
            } else {
                // 请求失败了
                exception?.let { e ->
                    Firebase.crashlytics.log("serversIndia")
                    Firebase.crashlytics
                        .recordException(e)
                }
                // Null is sent on failure whether or not an exception was recorded above.
                channel.trySend(null)
                channel.close()
            }
        }
    }

    /**
     * Written as an extension on the producer scope so the Firebase listener can send into this
     * channel and close it. It suspends until that close, so a collector gets one value per call.
     */
    suspend fun ProducerScope<Pair<String, String>?>.runServerIndia(position: String) {
        val resultList: MutableList<Pair<String, Any?>> = mutableListOf()
        resultList.add(Pair("os", "android"))
        resultList.add(Pair("os-version", AppInfo.getOsVersion()))
        resultList.add(Pair("device-model", AppInfo.getDeviceModel()))
        resultList.add(Pair("uuid", AppInfo.getInstallId()))
        resultList.add(Pair("product-id", "20004"))
        resultList.add(Pair("app-version", AppInfo.getAppVersionName()))
        // Unix time in seconds; for example, 1700000000123 ms becomes 1700000000.
        resultList.add(Pair("time", System.currentTimeMillis() / 1000))
        // Suspends until getGoogleId's flow emits; first() throws if that flow completes without a
        // value.
        resultList.add(Pair("idfa", getGoogleId().first()))
        resultList.add(Pair("position", position))
        resultList.add(Pair("call_method", "function_india"))
        resultList.add(Pair("is_connect", SpeedVpnService.isConnected.toString()))

        // All eleven keys are distinct, so the spread keeps every entry, and Gson writes them as
        // one JSON object.
        val params: HashMap<String, Any?> = hashMapOf(*resultList.toTypedArray())
        val paramsJson = Gson().toJson(params)
        // 对参数加密后进行Base64编码
        val encryptBytes =
            ApiServers.holder.encrypt(
                paramsJson.toByteArray(Charsets.UTF_8)
            )
        // The key below hashes the raw encrypted bytes, not this Base64 string.
        val encryptStr = Base64.encodeToString(encryptBytes, Base64.DEFAULT)
        // 生成key参数
        val mapData = hashMapOf(
            "data" to encryptStr,
            "key" to CipherUtil.toHex(CipherUtil.digest(encryptBytes))
        )
        // The listener fires on success and on failure, and it answers through this producer
        // scope.
        Firebase.functions("asia-south1")
            .getHttpsCallable("serversIndia")
            .call(mapData)
            .addOnCompleteListener { task ->
                // A reply that cannot be read also sends null and closes.
                runCatching { handleServerIndiaResult(this, task) }.onFailure { trySend(null); close() }
            }
        // The empty block means a cancelled collector does not cancel the Firebase call.
        awaitClose { }
    }

}
