/*
 * One node's address, credentials and location; SerializedName maps the snake_case JSON keys for
 * Gson, and Serializable allows Java serialization.
 */
package com.valtavo.compose.news.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only password has no default, so every constructor call must supply it.
 */
data class NodeBean(
    var type: Int = 0,
    var speed: Int = 0,
    var count: Int = 0,
    @SerializedName("country_code")
    var countryCode: String? = null,
    @SerializedName("country_name")
    var countryName: String? = null,
    var city: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var attr: String? = null,
    var ip: String? = null,
    var port: Int? = null,
    var password: String,
    var method: String? = null,
    @SerializedName("http_proxy_port")
    var httpProxyPort: Int? = null,
    var version: String? = null
) : Serializable
