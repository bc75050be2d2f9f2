// Stand-in for the app's backend on loopback: the "cf" server-list host, the ad-revenue host and the
// Firebase callables (POST /<name> with {"data": ...}, answer {"result": ...}), same protocol as the app.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.utils.CipherUtil
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Serves a loopback HTTP server on a free port, where the last path segment picks the reply.
 * getBestServers and admobRevenue need an X-Client-Token that decrypts to six "||"-separated
 * fields, and they take a form body. The other names take {"data": {"data", "key"}}, whose digest
 * must match the key before decryption, and answer {"result": ...}. Server lists come from the
 * data file, with nodePort added to each object holding "ip". Names put in failing, garbled or
 * unsealed change the reply, and records keeps each accepted request.
 */
class StubBackend(private val nodePort: Int, dataFile: File = File("stubs/server-data/servers.json")) {
    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** (endpoint name, decrypted payload or form) of every accepted request. */
    val records = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()
    /** Endpoint names that answer with a server error / with a reply that does not decrypt / with the plain value, not its sealed text. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val garbled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val unsealed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val port get() = server.address.port

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    // Started from a daemon thread so that its dispatcher thread is a daemon too.
    fun start() = apply { thread(isDaemon = true) { server.start() }.join() }

    fun stop() = server.stop(0)

    fun received(name: String) = records.filter { it.first == name }.map { it.second }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.substringAfterLast('/')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (name in failing) return reply(ex, 500, error("INTERNAL", "failing"))
        try {
            if (name == "getBestServers" || name == "admobRevenue") {
                val token = open(ex.requestHeaders.getFirst("X-Client-Token"))
                if (token.split("||").size != 6) return reply(ex, 401, error("UNAUTHENTICATED", "token"))
                val form = body.split("&").filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                records.add(name to form)
                val answer = if (name == "admobRevenue") mapOf("code" to 0) else mapOf("data" to seal(name, mapOf("data" to servers())))
                return reply(ex, 200, gson.toJson(answer))
            }
            val args = JsonParser.parseString(body).asJsonObject.get("data")
            val payload = if (args == null || args.isJsonNull) emptyMap<String, Any>() else {
                val sealed = Base64.getMimeDecoder().decode(args.asJsonObject["data"].asString)
                require(CipherUtil.toHex(CipherUtil.digest(sealed)) == args.asJsonObject["key"].asString) { "key" }
                gson.fromJson(String(ApiServers.holder.decrypt(sealed)!!), Map::class.java)
            }
            val result: Any = when (name) {
                "servers", "serversIndia" -> seal(name, mapOf("data" to servers()))
                "ipinfo" -> place(ex.remoteAddress.address.hostAddress)
                "detectinfo" -> seal(name, mapOf("code" to 0))
                "register" -> true
                else -> return reply(ex, 404, error("NOT_FOUND", name))
            }
            records.add(name to payload)
            reply(ex, 200, gson.toJson(mapOf("result" to result)))
        } catch (e: Exception) {
            reply(ex, 400, error("INVALID_ARGUMENT", e.toString()))
        }
    }

    private fun open(text: String?) = String(ApiServers.holder.decrypt(Base64.getMimeDecoder().decode(text ?: ""))!!)

    private fun seal(name: String, value: Any): Any = if (name in unsealed) value else Base64.getEncoder().encodeToString(
        if (name in garbled) Random.nextBytes(64) else ApiServers.holder.encrypt(gson.toJson(value).toByteArray())
    )

    private fun servers(): JsonElement = data["servers"].deepCopy().also { fillPort(it) }

    private fun fillPort(e: JsonElement) {
        if (e.isJsonArray) e.asJsonArray.forEach(::fillPort)
        if (!e.isJsonObject) return
        e.asJsonObject.entrySet().map { it.value }.forEach(::fillPort)
        if (e.asJsonObject.has("ip")) e.asJsonObject.addProperty("port", nodePort)
    }

    private fun place(ip: String): Map<String, Any?> =
        mapOf("clientIP" to ip) + gson.fromJson(data["places"].asJsonObject[ip] ?: JsonParser.parseString("{}"), Map::class.java)
            .mapKeys { it.key.toString() }

    private fun error(status: String, message: String) = gson.toJson(mapOf("error" to mapOf("status" to status, "message" to message)))

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
