/*
 * A client's IP and location, where every field is nullable and may be absent.
 */
package com.valtavo.compose.news.bean

data class AddressInfoBean(
    val clientIP: String?,
    val countryCode: String?,
    val countryName: String?,
    val cityName: String?,
    val longitude: Double?,
    val latitude: Double?
)
