/*
 * Talks to the service backend with sealed JSON. PayloadHolder encrypts with AES-GCM under a key
 * made from the first 16 bytes of a digest, and ApiServers uses that one holder for the client
 * token header, the register call and the server-list requests. initHttpClient must run before
 * anything uses okHttpClient, because the field is lateinit. When vpn.backend or VPN_BACKEND is
 * set, HTTP requests to the service hosts and the Firebase callables both go to that host and
 * port. getServer races three sources and keeps the first non-null answer.
 */
package com.valtavo.compose.news.data

import android.content.Context
import android.util.Base64
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.bean.AddressInfoBean
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.utils.AnalyticsUtil
import com.valtavo.compose.news.utils.AppFlags
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.CipherUtil
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * AES-GCM with the IV in front; decrypt gives null for anything it cannot open.
 */
class PayloadHolder(key: ByteArray) {
    /**
     * A 16-byte key, as ApiServers passes, selects AES-128; a key length AES does not accept makes
     * init throw.
     */
    private val key = SecretKeySpec(key, "AES")

    fun encrypt(data: ByteArray): ByteArray {
        // A fresh random 12-byte IV is drawn on every call, because GCM must not reuse an IV under
        // one key. The output is IV, then ciphertext, then a 16-byte tag, so 100 input bytes give
        // 12 + 100 + 16 = 128 bytes.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    fun decrypt(data: ByteArray): ByteArray? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read back from the first 12 bytes and the rest is decrypted. Input shorter
        // than 12 bytes, a wrong key or any altered byte fails the tag check and throws, which is
        // caught below as null.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        cipher.doFinal(data, 12, data.size - 12)
    } catch (e: Exception) {
        null
    }
}

internal fun debugLog(message: String) {
    if (AppFlags.debugMode) android.util.Log.d(ApiServers.tag, message)
}

object ApiServers {
    const val tag = "ApiServers"
    lateinit var okHttpClient: OkHttpClient
    /**
     * Every encrypt and decrypt in the server requests shares this key, so both ends must derive
     * the same 16 bytes.
     */
    val holder = PayloadHolder(CipherUtil.digest("speed".toByteArray()).copyOf(16))
    /**
     * Only requests to these hosts are redirected; any other URL passes through unchanged.
     */
    private val serviceHosts = setOf("api.service.example", "service.backend.example")

    /** Run setting: "host:port" of a backend on this machine (property vpn.backend or env VPN_BACKEND). */
    private fun backend(): List<String>? =
        (System.getProperty("vpn.backend") ?: System.getenv("VPN_BACKEND"))?.split(":")

    /**
     * Connect and read each time out after 10 seconds.
     */
    fun initHttpClient(context: Context) {
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                val local = backend()
                if (local == null || request.url.host !in serviceHosts) chain.proceed(request)
                else chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http")
                    .host(local[0]).port(local[1].toInt()).build()).build())
            })
            .build()
    }

    /**
     * Points both the default and the asia-south1 function instances at the backend. With no
     * setting it returns at once, so callables reach the real service.
     */
    private fun pointCallables() {
        val local = backend() ?: return
        Firebase.functions.useEmulator(local[0], local[1].toInt())
        Firebase.functions("asia-south1").useEmulator(local[0], local[1].toInt())
    }

    /**
     * NO_WRAP keeps the Base64 on one line so it fits a header. Because the IV is random, each
     * call gives a different token for the same info.
     */
    fun getXToken(): String = Base64.encodeToString(
        holder.encrypt(AppInfo.buildInfoString(VpnApplication.speedApplication).toByteArray()),
        Base64.NO_WRAP
    )

    /**
     * Suspends until getGoogleId yields an id, then starts the call without awaiting it. The
     * outcome only reaches analytics, so the caller never learns whether registration worked.
     */
    suspend fun register() {
        pointCallables()
        val info = Gson().toJson(
            hashMapOf(
                "os" to "android",
                "os-version" to AppInfo.getOsVersion(),
                "device-model" to AppInfo.getDeviceModel(),
                "uuid" to AppInfo.getInstallId(),
                "product-id" to "20004",
                "app-version" to AppInfo.getAppVersionName(),
                "time" to System.currentTimeMillis() / 1000,
                "idfa" to getGoogleId().first(),
            )
        )
        // "key" is the hex digest of these sealed bytes, letting the receiver check the payload it
        // got.
        val sealed = holder.encrypt(info.toByteArray())
        Firebase.functions.getHttpsCallable("register").call(
            hashMapOf(
                "data" to Base64.encodeToString(sealed, Base64.DEFAULT),
                "key" to CipherUtil.toHex(CipherUtil.digest(sealed))
            )
        ).addOnSuccessListener(CallbackAdapter { AnalyticsUtil.logEvent("function_success", RegisterSuccessLog) })
            .addOnFailureListener { AnalyticsUtil.logEvent("function_error", RegisterErrorLog) }
    }

    /** Races the three sources; the first (way, json) wins, null when all fail. */
    suspend fun getServer(position: String): Pair<String, String>? {
        pointCallables()
        // merge collects the three sources at once. A source that emits null does not end the
        // race, and firstOrNull cancels the others once a non-null pair arrives. It returns null
        // only when all three finish without one. Each catch turns an exception into a null value,
        // so one failing source does not cancel the rest. The HTTP source runs on IO because
        // execute() blocks.
        return merge(
            flow { emitServerCf(position) }.flowOn(Dispatchers.IO).catch { emitServerCfError(it) },
            callbackFlow { serverFunction(position) }.catch { ignoreServerFunctionError(it) },
            callbackFlow { ServerIndiaFlowBlock().run { runServerIndia(position) } }
                .catch { ServerIndiaCatchBlock()(this, it) },
        ).firstOrNull { it != null }
    }

    /**
     * The flow is cold, so pointCallables runs when the flow is collected, not when this method is
     * called.
     */
    fun getServerInfo(): Flow<AddressInfoBean?> = callbackFlow {
        pointCallables()
        ServerInfoCallbackBlock().run { runServerInfo() }
    }

    suspend fun reportDetect(node: NodeBean, ttl: Int): String? {
        pointCallables()
        // Returns the first value sent, or null if the flow closes without one.
        return callbackFlow { detectInfoBody(node, ttl) }.firstOrNull()
    }

    fun reportAdRevenue(
        revenueMicros: Long,
        currencyCode: String,
        precision: Int,
        adUnitId: String,
        network: String,
        showSite: String,
        cacheSite: String?
    ) {
        // Starts the upload on a new scope and returns at once; no caller can cancel or await it.
        CoroutineScope(Dispatchers.IO).launch {
            adRevenueUpload(revenueMicros, currencyCode, adUnitId, showSite, cacheSite)
        }
    }
}
