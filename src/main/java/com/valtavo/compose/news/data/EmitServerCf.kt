/*
 * Fetches the server list by form POST, decrypts the Base64 data field of the JSON reply, stores
 * its inner data object through setServerList and emits ("flare", data). A failed HTTP status or a
 * failed decrypt logs cf_error and emits null; exceptions from the call or from parsing propagate
 * to the caller.
 */
package com.valtavo.compose.news.data

import android.util.Base64
import android.util.Log
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.utils.AnalyticsUtil
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun FlowCollector<Pair<String,String>?>.emitServerCf(position: String) {

    val body = FormBody.Builder()
        .add("product", "speed")
        .add("position", position)
        .add("call_method","cf")
        .add("is_connect",SpeedVpnService.isConnected.toString())
        .build()
    val request = Request.Builder()
        .url("https://api.service.example/api/v1/getBestServers")
        .addHeader("X-Client-Token", ApiServers.getXToken())
        .addHeader("X-Project-ID", "speed")
        .post(body)
        .build()
    val call = ApiServers.okHttpClient.newCall(request)
    // execute() blocks this thread until the reply arrives.
    val response = call.execute()
    if(!response.isSuccessful){
        Log.d(ApiServers.tag, "getServer cf,onFailure")
        AnalyticsUtil.logEvent("cf_error") {
            param("name", "servers")
            param("error", response.message)
        }
        // Only this path leaves the body unread, so it is closed here; on success string() reads
        // and closes it.
        response.close()
        emit(null)
        return
    }
    val r = response.body!!.string()
    val responseneedData = JSONObject(r)
    val dataBase64 = responseneedData.getString("data")
    Log.d(ApiServers.tag, "getServer cf data:$dataBase64")
    // The payload is Base64 of an encrypted JSON document
    val decodeData = Base64.decode(dataBase64, Base64.DEFAULT)
    // A null from decrypt also counts as a failure, logged without error text.
    val decrypted = ApiServers.holder.decrypt(decodeData) ?: run {
        AnalyticsUtil.logEvent("cf_error") { param("name", "servers") }
        emit(null)
        return
    }
    val jsonNeedData = JSONObject(String(decrypted))
    // Only the inner data object is kept, re-serialised for both setServerList and the emitted
    // pair.
    val data = jsonNeedData.getJSONObject("data").toString()
    setServerList(data)

    AnalyticsUtil.logEvent("cf_success", ApiServersGetServerCfSuccess())
    emit( Pair("flare",data))
}
