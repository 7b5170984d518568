// Stand-in for the SolvoVio PHP backend, for tests and the start command; not the real server.
package com.solvovio.pasajero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Base URL of the running server, e.g. "http://127.0.0.1:41234/"; "" while stopped. */
    @Volatile var base = ""
        private set

    /** "activo", "mantenimiento" or "bloqueado", as answered by acceso.php. */
    @Volatile var acceso = "activo"
    /** Newest release, answered as is by version.php. */
    @Volatile var release = JSONObject()
    /** Drivers as stored in choferes.json, with picture paths relative to the base. */
    @Volatile var drivers = JSONArray()
    /** Bodies of accepted solicitud_global.php posts, oldest first. */
    val requests: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    /** Delays in ms that the next ruta.php requests take in turn, so a test can make replies cross. */
    val routeDelays = ConcurrentLinkedQueue<Long>()
    private val nextId = AtomicInteger(1)

    /** Folder holding choferes.json and fotos/; Maven runs tests in the project root. */
    private val dir get() = File(System.getProperty("stubs.dir") ?: "stubs")

    /** Starts the server once (later calls just return the base) and resets the state. */
    @Synchronized fun start(): String {
        if (server != null) return base
        val exec = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) {
                runCatching { json(ex, 500, error("Error del servidor de prueba: $e")) }
            } finally { ex.close() }
        }
        s.executor = exec
        s.start()
        server = s; pool = exec
        base = "http://127.0.0.1:${s.address.port}/"
        reset()
        return base
    }

    @Synchronized fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null; base = ""
    }

    /** Restores the defaults; starts the server first if needed, since URLs depend on its port. */
    @Synchronized fun reset() {
        start()
        acceso = "activo"
        release = JSONObject().put("version_code", 89).put("version_name", "8.9").put("notes", "")
            .put("apk_url", base + "apk/solvovio.apk")
        drivers = JSONArray(File(dir, "choferes.json").readText(Charsets.UTF_8))
        requests.clear()
        routeDelays.clear()
        nextId.set(1)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val photo = Regex("fotos/[A-Za-z0-9_-]+\\.png").matches(path)
        when {
            ex.requestMethod == "GET" && path == "ruta.php" -> route(ex, query)
            ex.requestMethod == "GET" && path == "choferes.php" -> json(ex, 200, JSONObject().put("ok", true).put("choferes", absoluteDrivers()))
            ex.requestMethod == "POST" && path == "solicitud_global.php" -> request(ex)
            ex.requestMethod == "GET" && path == "version.php" -> json(ex, 200, release)
            ex.requestMethod == "GET" && path == "acceso.php" -> json(ex, 200, access())
            ex.requestMethod == "GET" && photo && File(dir, path).isFile -> send(ex, 200, "image/png", File(dir, path).readBytes())
            else -> send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>404</body></html>".toByteArray())
        }
    }

    private fun route(ex: HttpExchange, q: Map<String, String>) {
        val c = listOf("olat", "olng", "dlat", "dlng").map { q[it]?.toDoubleOrNull()?.takeIf { d -> d.isFinite() } }
        if (null in c) return json(ex, 400, error("Coordenadas inválidas"))
        val (olat, olng, dlat, dlng) = c.map { it!! }
        routeDelays.poll()?.let { Thread.sleep(it) }
        val line = JSONArray()
        for (i in 0..11) {
            val t = i / 11.0
            line.put(JSONArray().put(olng + (dlng - olng) * t).put(olat + (dlat - olat) * t))
        }
        // Haversine great-circle distance; duration at a town speed of 25 km/h.
        val r = Math::toRadians
        val h = sin(r(dlat - olat) / 2).pow(2) + cos(r(olat)) * cos(r(dlat)) * sin(r(dlng - olng) / 2).pow(2)
        val metres = 2 * 6371000 * asin(sqrt(h))
        json(ex, 200, JSONObject().put("ok", true).put("coordinates", line)
            .put("distance_m", metres.toInt()).put("duration_s", (metres / (25 / 3.6)).toInt()))
    }

    private fun absoluteDrivers(): JSONArray {
        val out = JSONArray()
        for (i in 0 until drivers.length()) {
            val d = JSONObject(drivers.getJSONObject(i).toString())
            for (k in listOf("selfie_url", "foto_vehiculo_url")) {
                val v = d.optString(k)
                if (v.isNotEmpty() && !v.startsWith("http")) d.put(k, base + v)
            }
            out.put(d)
        }
        return out
    }

    private fun request(ex: HttpExchange) {
        // A body that is not a JSON object counts as one with every field missing.
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull() ?: JSONObject()
        fun blank(k: String) = body.isNull(k) || body.optString(k).isBlank()
        val price = (body.opt("precio_ofertado") as? Number)?.toDouble() ?: 0.0
        val problem = when {
            blank("referencia") && blank("destino") -> "Faltan la referencia y el destino"
            blank("referencia") -> "Falta la referencia"
            blank("destino") -> "Falta el destino"
            !(price > 0) -> "Indica un precio mayor que cero"
            else -> null
        }
        if (problem != null) return json(ex, 422, error(problem))
        requests.add(body)
        json(ex, 200, JSONObject().put("ok", true).put("solicitud_id", nextId.getAndIncrement()))
    }

    private fun access(): JSONObject {
        val (title, text) = when (acceso) {
            "mantenimiento" -> "Plataforma en mantenimiento" to "Estamos actualizando SolvoVio. Vuelve en unos minutos."
            "bloqueado" -> "Acceso suspendido" to "Tu cuenta fue suspendida por la administración."
            else -> "" to ""
        }
        return JSONObject().put("ok", true).put("acceso", acceso).put("titulo", title).put("mensaje", text)
    }

    private fun error(msg: String) = JSONObject().put("ok", false).put("error", msg)

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) =
        send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
