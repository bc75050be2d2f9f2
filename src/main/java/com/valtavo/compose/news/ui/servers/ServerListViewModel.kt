/*
 * Holds the server-list screen state and fills it from the server API. On creation it loads the
 * saved selection, then asks the API to "init" or "list" depending on the VPN running flag, and
 * collects the server list. It flattens the country groups and starts one latency probe per
 * country server. Probe results are gathered into a map keyed by IP, which is published once every
 * probe has finished, and each result is also reported back to the API.
 */
package com.valtavo.compose.news.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.data.getSelectServer
import com.valtavo.compose.news.data.getServerList
import com.valtavo.compose.news.data.setSelectServer
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.ssr.pipes.ss.CryptFactory
import com.valtavo.compose.news.utils.AnalyticsUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import crypto.CryptoUtil
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer

class ServerListViewModel : ViewModel() {
    /**
     * pings stays null until the first probe round completes. Its values are milliseconds, or -1,
     * -2 or -3 for failures.
     */
    data class ViewState(
        val isLoading: Boolean = false,
         val fastestServer: NodeBean? = null,
        val countryServers: List<NodeBean> = emptyList(),
        val select: NodeBean ?=  null,
        val pings: Map<String, Long>? = null
    )

    private val mutableState =  MutableStateFlow(ViewState());

    val uiState: StateFlow<ViewState> = mutableState.asStateFlow()

    init {
        // The selection is written to state before getServers starts collecting, so it is already
        // present when the first list arrives.
        viewModelScope.launch {
            val currentState = mutableState.value
            val select =getSelectServer().first();
            mutableState.value = currentState.copy(select = select)
           getServers()
        }
    }

    suspend fun getServers(){
        // A non-null result while the flag is false sets the flag, so later calls use "list" and
        // the analytics event fires only on that first success.
        val method = if (VpnApplication.vpnRunning) "list" else "init"
        val initResult = ApiServers.getServer(method);

        if (initResult!=null &&  !VpnApplication.vpnRunning){
            VpnApplication.vpnRunning = true
            AnalyticsUtil.logEvent("server_init_success"){
                param("point", "server_list")
                param("way", initResult.first)
                param("country", SpeedVpnService.node?.countryCode?: "")
            }
        }
        getServerList().collect { serverList ->
            if (serverList != null) {
                val allConfigs = mutableListOf<NodeBean>()
                // Category keys are dropped and all groups are concatenated; fastest_server is
                // kept separate and is not probed.
                serverList.country_servers?.forEach { (category, configs) ->
                    configs.forEach { config ->
                        allConfigs.add(config)
                    }
                }
                mutableState.value = mutableState.value.copy(fastestServer = serverList.fastest_server, countryServers = allConfigs)
                // Every list the flow emits starts a fresh probe round over the list just stored.
                measureSpeeds()
            }

        }
    }

    fun measureSpeeds() {
        viewModelScope.launch {
            val map = mutableMapOf<String, Long>()
            // Merging collects all probes concurrently. onCompletion publishes the map once all of
            // them end, and also on cancellation. Servers sharing an IP overwrite each other, and
            // a null IP becomes the key "".
            mutableState.value.countryServers.map {
                probeLatency(it)
            }.merge().onCompletion { mutableState.value = mutableState.value.copy(pings = map) }.collect {
                map[it.second.ip ?: ""] = it.first
                // Each report is a child coroutine, so a slow report does not hold up collecting
                // the next result.
                launch { ApiServers.reportDetect(it.second, it.first.toInt()) }
            }
        }
    }



    fun probeLatency(config: NodeBean): Flow<Pair<Long, NodeBean>> = flow {

            // The timer starts before connecting, so latency covers connect, send and read.
            val start = System.nanoTime()

                // 建立 TCP
                val socket = Socket()
                socket.connect(
                    InetSocketAddress(config.ip, config.port ?: 443),
                    5000
                )

                val out: OutputStream = socket.getOutputStream()
                // --- 发送 0x06 消息 ---
                val board = "oid_detector_email||" + "android_detector_uuid||" +
                        "android||" +
                        "7.1.1||" +
                        "google||" +
                        "1.0.0"
                // The payload is one type byte, a two-byte length, then the UTF-8 text. Text over
                // 253 bytes would overflow the buffer, and that exception ends as -1.
                val plainPayload = ByteBuffer.allocate(256)
                plainPayload.put(0x06.toByte())
                val bs = board.toByteArray(Charsets.UTF_8)
                plainPayload.putShort(bs.size.toShort())
                plainPayload.put(bs)
                plainPayload.flip()

                val plainBytes = ByteArray(plainPayload.limit())
                plainPayload.get(plainBytes)

                val key = CryptoUtil.keyOf("")
                val encoded = CryptoUtil.encrypt(plainBytes, key)

                // The payload is encrypted twice: once by CryptoUtil, then by the node's own
                // method and password. A null cipher makes !! throw, which also yields -1.
                val cipher = CryptFactory.get(config.method ?: "", config.password)!!
                val wireBytes = cipher.encrypt(encoded)

                out.write(wireBytes)
                out.flush()

                // --- 读 HTTP 响应 ---
                val inSocket = socket.getInputStream()

                // The timeout applies to reads only. A silent server raises
                // SocketTimeoutException, which catch turns into -1.
                socket.soTimeout = 5000

                val buf = ByteArrayOutputStream()
                val tmp = ByteArray(64)

                var len = 0

                // Reads 64-byte chunks until end of stream or until at least 64 bytes are
                // buffered. A 40-byte read followed by a 64-byte read leaves 104 bytes.
                while (inSocket.read(tmp).also { len = it } != -1) {

                    buf.write(tmp, 0, len)

                    if (buf.size() >= 64) break
                }

                out.close()
                inSocket.close()
                socket.close()

                // For example, 42_000_000 ns gives 42 ms.
                val latency = (System.nanoTime() - start) / 1_000_000

            // buf 为读到的全部回复
            if (buf.size() >= 16) {
                val data = cipher.decrypt(buf.toByteArray());
                val str = String(data, Charsets.UTF_8).substring(0, 4);
                if("HTTP" == str){
                    emit(Pair(latency, config));
                }else{
                    emit(Pair(-3L, config));
                }

            } else {
                emit(Pair(-2L, config));
            }

    }.flowOn(Dispatchers.IO).catch { emit(Pair(-1L, config)) } // -1=超时/失败


    // The write completes before the caller goes home, where the chosen server is read to connect
    fun saveSelect(item: NodeBean?, type :Int= -1){
        // Blocks the calling thread until setSelectServer returns; type defaults to -1.
        runBlocking {
            setSelectServer(item, type)
        }
    }
}
