/*
 * Persists the app's server list, chosen node, connection time and ad settings in one Preferences
 * DataStore, and exposes each value as a read flow plus a suspend writer. Every getter takes the
 * shared store's data flow, most of them first replace an IOException with empty preferences, and
 * then pass each Preferences snapshot to a collector object that decides what to emit. Each writer
 * opens a single edit transaction on one key, storing beans as Gson JSON and storing numbers and
 * strings as they are. The store, Gson and application are shared top-level values set when the
 * file is first loaded, and a bundled default configuration is decrypted lazily and cached.
 */
package com.valtavo.compose.news.data

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.bean.CountBean
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.bean.ServerListBean
import com.valtavo.compose.news.utils.AppInfo
import com.valtavo.compose.news.utils.readAssetFile
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * The delegate yields one DataStore per process for the file named speedvpn, so every getter and
 * setter here reads and writes the same store. DataStore does not allow a second instance over
 * that file name in the same process.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("speedvpn")

// 定义用户偏好设置键
@JvmField val gson = Gson()
/**
 * Read once when this file's top-level values are initialised, so VpnApplication.speedApplication
 * must already hold the application before any function here is first used.
 */
private val application: Application = VpnApplication.speedApplication
// 广告id
private val googleIdKey = stringPreferencesKey("adid")
// 定义服务器列表键
private val serverListKey = stringPreferencesKey("servers_${AppInfo.keySuffix()}")
// 选中的服务器
private val selectServerKey = stringPreferencesKey("select_server")
// 连接时间
private val connectTimeKey = longPreferencesKey("connect_time")
// 展示广告键
private val showAdKey = stringPreferencesKey("show_ad")
// 点击广告键
@JvmField val clickAdKey = stringPreferencesKey("click_ad")
// 展示广告限制
private val showLimitKey = intPreferencesKey("show_limit")
// 点击广告限制
@JvmField val clickLimitKey = intPreferencesKey("click_limit")
// 缓存有效期
@JvmField val cacheValidityKey = intPreferencesKey("cache_validity")
// 广告超时键
@JvmField val adTimeoutKey = longPreferencesKey("ad_timeout")
/**
 * Separate from adTimeoutKey; here only getAdConTimeout and setAdConTimeout use it.
 */
@JvmField val adConTimeoutKey = longPreferencesKey("ad_con_timeout")
// unitId 集合
private val unitIdsKey = stringPreferencesKey("unitIds_${AppInfo.keySuffix()}")
/**
 * Like the other suffixed keys, these three are public fields, so other code can read the same
 * entries directly.
 */
@JvmField val adSiteKey = stringPreferencesKey("ad_site_${AppInfo.keySuffix()}")
@JvmField val conUnitIdsKey = stringPreferencesKey("conUnitIds_${AppInfo.keySuffix()}")
@JvmField val adSiteOldUserKey = stringPreferencesKey("ad_site_old_user_${AppInfo.keySuffix()}")

// Each flow maps the preferences through its collector class in data/.
private fun <R> Flow<Preferences>.mapWith(collector: (FlowCollector<R>) -> FlowCollector<Preferences>): Flow<R> =
    flow { collect(collector(this)) }

/**
 * mapWith builds a cold flow: each collection starts collecting the store's data and feeds every
 * Preferences snapshot to the collector built around the downstream. No catch is applied here or
 * in getSelectServer, so an IOException from reading the file ends these two flows with that
 * exception.
 */
suspend fun getServerList(): Flow<ServerListBean> = getDataStore().data.mapWith { ServerListCollector<Preferences>(it) }

suspend fun getSelectServer(): Flow<NodeBean?> = getDataStore().data.mapWith { SelectServerCollector<Preferences>(it) }

/**
 * An IOException while reading is replaced by one empty Preferences, so the collector sees the key
 * as missing; other exceptions are rethrown. catch only covers the upstream data flow, not
 * failures inside the collector.
 */
suspend fun getConnectTime(): Flow<Long?> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { ConnectTimeCollector<Preferences>(it) }

suspend fun setServerList(serverList: String) {
    // The list is stored exactly as given; nothing here checks that it is valid for ServerListCollector.
    getDataStore().edit { preferences -> preferences[getServerListKey()] = serverList }
}

/**
 * A null bean stores an empty string rather than removing the key, so readers find the key present
 * with an empty value.
 */
suspend fun setSelectServer(bean: NodeBean?, type: Int) {
    getDataStore().edit { preferences ->
        if(bean == null) preferences[getSelectServerKey()] = ""
        else {
            // The type is written into the caller's bean before serialising, so the caller's
            // object keeps the new type and the stored JSON carries it.
            bean.type = type
            preferences[getSelectServerKey()] = getGson().toJson(bean)
        }
    }
}

suspend fun setConnectTime(time: Long) {
    getDataStore().edit { preferences -> preferences[getConnectTimeKey()] = time }
}

/**
 * The count is kept as Gson JSON of CountBean under show_ad, and setShowAdCount overwrites the
 * whole object each time.
 */
suspend fun getShowAdCount(): Flow<CountBean> = getDataStore().data.catch { if (it is IOException) emit(emptyPreferences()) else throw it }.mapWith { ShowAdCountCollector<Preferences>(it) }

suspend fun setShowAdCount(bean: CountBean) {
    getDataStore().edit { preferences -> preferences[getShowAdKey()] = getGson().toJson(bean) }
}

/**
 * Unlike the other getters, this catch takes every upstream exception, not only IOException, and
 * emits empty preferences in its place.
 */
suspend fun getShowLimit(): Flow<Int> = getDataStore().data.catch { emit(emptyPreferences()) }.mapWith { ShowLimitCollector<Preferences>(it) }

suspend fun setShowLimit(show: Int) {
    getDataStore().edit { preferences -> preferences[getShowLimitKey()] = show }
}

/**
 * Click counts use the same JSON scheme as show counts, under click_ad.
 */
suspend fun getClickAdCount(): Flow<CountBean> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { ClickAdCountCollector<Preferences>(it) }

suspend fun setClickAdCount(bean: CountBean) {
    getDataStore().edit { preferences -> preferences[getClickAdKey()] = getGson().toJson(bean) }
}

suspend fun getClickLimit(): Flow<Int> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { ClickLimitCollector<Preferences>(it) }

suspend fun setClickLimit(click: Int) {
    getDataStore().edit { preferences -> preferences[getClickLimitKey()] = click }
}

suspend fun getCacheValidity(): Flow<Int> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { CacheValidityCollector<Preferences>(it) }

suspend fun setCacheValidity(time: Int) {
    getDataStore().edit { preferences -> preferences[getCacheValidityKey()] = time }
}

suspend fun getAdTimeout(): Flow<Long> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { AdTimeoutCollector<Preferences>(it) }

suspend fun setAdTimeout(timeout: Long) {
    getDataStore().edit { preferences -> preferences[getAdTimeoutKey()] = timeout }
}

suspend fun getUnitIds(): Flow<String> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { UnitIdsCollector<Preferences>(it) }
/**
 * Overwrites the whole stored string, so any merging of unit ids has to happen before the call.
 */
suspend fun setUnitId(unitIds: String) {
    getDataStore().edit { preferences -> preferences[getUnitIdsKey()] = unitIds }
}
suspend fun getConUnitIds(): Flow<String> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { ConUnitIdsCollector<Preferences>(it) }
suspend fun setConUnitId(unitIds: String) {
    getDataStore().edit { preferences -> preferences[getConUnitIdsKey()] = unitIds }
}
suspend fun getAdConTimeout(): Flow<Long> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { AdConTimeoutCollector<Preferences>(it) }
suspend fun setAdConTimeout(timeout: Long) {
    getDataStore().edit { preferences -> preferences[getAdConTimeoutKey()] = timeout }
}
suspend fun getAdSite(): Flow<String> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { AdSiteCollector<Preferences>(it) }
suspend fun setAdSite(adSite: String) {
    getDataStore().edit { preferences -> preferences[getAdSiteKey()] = adSite }
}

suspend fun getAdSiteOldUser(): Flow<String> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { AdSiteOldUserCollector<Preferences>(it) }
suspend fun setAdSiteOldUser(adSite: String) {
    getDataStore().edit { preferences -> preferences[getAdSiteOldUserKey()] = adSite }
}

suspend fun getGoogleId(): Flow<String?> = getDataStore().data.catch{ if (it is IOException) emit(emptyPreferences()) else throw it}.mapWith { GoogleIdCollector<Preferences>(it) }
suspend fun setGoogleId(id: String) {
    getDataStore().edit { preferences -> preferences[getGoogleIdKey()] = id }
}

/**
 * Stays null until a decrypt succeeds, so a null result repeats the read and decrypt on each later
 * access of default. There is no locking, so parallel first reads may each decode.
 */
private var defaultJson : String ? = null
// Decodes the bundled def.json asset once and caches the result; empty if decoding fails
val default: String
  get() {
      if (null == defaultJson) {
          var assetText: String = readAssetFile("def.json")
          // Base64.decode throws IllegalArgumentException on malformed input; that exception
          // leaves the getter and nothing is cached.
          val encrypted = Base64.decode(assetText, Base64.DEFAULT)
          val decrypted = ApiServers.holder.decrypt(encrypted)
          // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
          // Android.
          if(decrypted != null) defaultJson = String(decrypted)
      }
      return defaultJson ?: ""
}

/**
 * Resolves the delegate on every call, and the delegate hands back the same instance each time.
 */
private fun getDataStore(): DataStore<Preferences> {
    return getApplication().dataStore
}

/**
 * These accessors only return the keys; the public ones let other code read the same entries this
 * file writes.
 */
fun getSelectServerKey(): Preferences.Key<String> {
    return selectServerKey
}

fun getServerListKey(): Preferences.Key<String> {
    return serverListKey
}

fun getGoogleIdKey(): Preferences.Key<String> {
    return googleIdKey
}

/**
 * Returns the application captured when the file was loaded, not a fresh lookup.
 */
fun getApplication(): Application {
    return application
}

fun getGson(): Gson {
    return gson
}

fun getConnectTimeKey(): Preferences.Key<Long> {
    return connectTimeKey
}

fun getShowAdKey(): Preferences.Key<String> {
    return showAdKey
}


fun getShowLimitKey(): Preferences.Key<Int> {
    return showLimitKey
}

private fun getClickAdKey(): Preferences.Key<String> {
    return clickAdKey
}

private fun getClickLimitKey(): Preferences.Key<Int> {
    return clickLimitKey
}

fun getUnitIdsKey(): Preferences.Key<String> {
    return unitIdsKey
}

private fun getAdSiteKey(): Preferences.Key<String> {
    return adSiteKey
}

private fun getAdSiteOldUserKey(): Preferences.Key<String> {
    return adSiteOldUserKey
}

private fun getConUnitIdsKey(): Preferences.Key<String> {
    return conUnitIdsKey
}

private fun getCacheValidityKey(): Preferences.Key<Int> {
    return cacheValidityKey
}

private fun getAdTimeoutKey(): Preferences.Key<Long> {
    return adTimeoutKey
}

private fun getAdConTimeoutKey(): Preferences.Key<Long> {
    return adConTimeoutKey
}
