/*
 * Fetches address details from the ipinfo Firebase callable function and emits them on a producer
 * channel as one AddressInfoBean, or null on failure. runServerInfo starts the call and suspends
 * in awaitClose. The continuation handleServerInfoResult logs a success or error analytics event,
 * maps the returned string map into the bean, sends it and closes the channel.
 */
package com.valtavo.compose.news.data

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.valtavo.compose.news.bean.AddressInfoBean
import com.valtavo.compose.news.utils.AnalyticsUtil
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * 服务器信息回调Block
 */
internal class ServerInfoCallbackBlock {

    companion object {

        /**
         * The returned Boolean is the result of close(); the result of trySend is ignored.
         */
        fun handleServerInfoResult(
            channel: ProducerScope<AddressInfoBean?>,
            task: Task<HttpsCallableResult>
        ) : Boolean {
            return if (task.isSuccessful) {
                AnalyticsUtil.logEvent("function_success") {
                    param("name", "ipinfo")
                }
                val data = task.result.data as Map<String,String>
                val addressInfoBean = AddressInfoBean(
                    data["clientIP"],
                    data["countryCode"],
                    data["countryName"],
                    data["cityName"],
                    data["longitude"]?.toDouble(),
                    data["latitude"]?.toDouble()
                )
                channel.trySend(addressInfoBean)
                channel.close()
            } else {
                AnalyticsUtil.logEvent("function_error") {
                    param("name", "ipinfo")
                }
                channel.trySend(null)
                channel.close()
            }
        }
    }

    suspend fun ProducerScope<AddressInfoBean?>.runServerInfo() {
        Firebase.functions
            .getHttpsCallable("ipinfo")
            .call()
            .continueWith { task ->
                handleServerInfoResult(this, task)
            }
        // Stays suspended until handleServerInfoResult closes the channel.
        awaitClose {}
    }

}
