/*
 * Posts one ad revenue event as a form to the backend's admobRevenue endpoint and logs each field
 * and any successful reply. Any exception is caught and only logged, so callers never see a
 * failure.
 */
package com.valtavo.compose.news.data

import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.InstallUtil
import kotlinx.coroutines.flow.first
import okhttp3.FormBody
import okhttp3.Request

/**
 * Suspends only at getGoogleId().first(); the HTTP call itself runs synchronously through
 * execute() on the calling thread.
 */
suspend fun adRevenueUpload(
    revenue: Long,
    currency: String,
    adUnitId: String,
    showAp: String,
    cacheAp: String?
) {
    try {
        val builder = FormBody.Builder()
            .add("product", "speed")
            .add("ip", SpeedVpnService.node?.ip ?: "")
            .add("revenue", "$revenue")
            .add("currency", currency)
            .add("ad_unit_id", adUnitId)
            .add("adid", getGoogleId().first() ?: "")
            .add("uuid", AppInfo.getInstallId())
            .add(
                "is_new_user",
                (if (System.currentTimeMillis() - InstallUtil.getInstallTime(VpnApplication.speedApplication) < 24 * 60 * 60 * 1000) 1 else 0)
                    .toString()
            )
            .add("app_version", AppInfo.getAppVersionName())
            .add(
                "install_days",
                ((System.currentTimeMillis() - InstallUtil.getInstallTime(VpnApplication.speedApplication)) / (24 * 60 * 60 * 1000)).toInt()
                    .toString()
            )
            .add("ad_position", showAp)
            .add("ad_loading_position", cacheAp ?: "")
            .build()
        // Logs every encoded name and value pair before the request is built.
        for (i in 0 until builder.size) {
            debugLog("AdmobRevenue: Start${builder.name(i)}:${builder.value(i)}")
        }
        val request = Request.Builder()
            .url("https://service.backend.example/api/v1/admobRevenue")
            .post(builder)
            .addHeader("X-Client-Token", ApiServers.getXToken())
            .build()

        val response = ApiServers.okHttpClient.newCall(request).execute()
        // A non-success response is closed without its body being read or logged.
        if (response.isSuccessful) {
            val respStr = response.body!!.string()
            debugLog("AdmobRevenue:$respStr")
        }
        response.close()
    } catch (e: Exception) {
        e.printStackTrace()
        debugLog("AdmobRevenue:${e.message}")
    }

}
