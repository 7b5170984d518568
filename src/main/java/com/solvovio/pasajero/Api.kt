package com.solvovio.pasajero

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Every request ends in exactly one callback, always on the main thread. Failures never throw;
 * they arrive as a JSONObject with "ok" false and an "error" text.
 */
object Api {
    const val BASE = "https://backend.example/solvovio/api/"
    private val client = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Sent only when a call passes auth = true and the token is not blank; otherwise the request
     * goes without an Authorization header.
     */
    var token: String = ""
    /**
     * Where requests go; BASE unless a run points it at another server, such as a local stand-in.
     */
    var base: String = BASE
    private val main = Handler(Looper.getMainLooper())

    private fun deliver(cb: (JSONObject) -> Unit, value: JSONObject) {
        // OkHttp runs callbacks on its own threads, so posting here lets callers touch UI state
        // directly.
        main.post { cb(value) }
    }

    /**
     * path is appended to base as is, so it should not start with a slash.
     */
    fun post(path: String, body: JSONObject, auth: Boolean = false, cb: (JSONObject) -> Unit) {
        val req = Request.Builder().url(base + path)
            .post(body.toString().toRequestBody(jsonType))
        if (auth && token.isNotBlank()) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(cb, JSONObject().put("ok", false).put("error", e.message ?: "Error de red"))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body becomes "", which fails to parse and falls through to the
                    // status-code message.
                    // A body read that fails midway ends in the same error callback as onFailure.
                    val raw = try { it.body?.string().orEmpty() } catch (e: IOException) { return onFailure(call, e) }
                    val trimmed = raw.trimStart()
                    // HTML pages from the hosting are never parsed as JSON; they get the
                    // status-code message instead.
                    val isHtml = trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
                        trimmed.startsWith("<html", ignoreCase = true)
                    val parsed = if (!isHtml) runCatching { JSONObject(raw) }.getOrNull() else null
                    val value = when {
                        // A successful JSON reply is passed through unchanged, with no "ok" key
                        // added. A 2xx reply that is not JSON ends in the else branch, for example
                        // "(200)".
                        it.isSuccessful && parsed != null -> parsed
                        // A server error body keeps its own fields and gains "ok" false and the
                        // HTTP code.
                        parsed != null && parsed.has("error") ->
                            parsed.put("ok", false).put("http_code", response.code)
                        else -> {
                            val error = when (response.code) {
                                401 -> "No se pudo autenticar. Revisa el número y la contraseña."
                                403 -> "Tu cuenta todavía no está habilitada para esta acción."
                                404 -> "Servicio de SolvoVio no encontrado en el servidor. Actualiza los archivos del hosting."
                                500 -> "El servidor de SolvoVio tuvo un error interno."
                                else -> "No se pudo completar la solicitud con el servidor de SolvoVio (${response.code})."
                            }
                            // For example, a 404 HTML page gives
                            // {"ok":false,"http_code":404,"error":"Servicio de SolvoVio no
                            // encontrado…"}.
                            JSONObject().put("ok", false).put("http_code", response.code).put("error", error)
                        }
                    }
                    deliver(cb, value)
                }
            }
        })
    }

    /**
     * Same response handling as post; keep both in step.
     */
    fun get(path: String, auth: Boolean = false, cb: (JSONObject) -> Unit) {
        val req = Request.Builder().url(base + path)
        if (auth && token.isNotBlank()) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(cb, JSONObject().put("ok", false).put("error", e.message ?: "Error de red"))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val raw = try { it.body?.string().orEmpty() } catch (e: IOException) { return onFailure(call, e) }
                    val trimmed = raw.trimStart()
                    val isHtml = trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
                        trimmed.startsWith("<html", ignoreCase = true)
                    val parsed = if (!isHtml) runCatching { JSONObject(raw) }.getOrNull() else null
                    val value = when {
                        it.isSuccessful && parsed != null -> parsed
                        parsed != null && parsed.has("error") ->
                            parsed.put("ok", false).put("http_code", response.code)
                        else -> {
                            val error = when (response.code) {
                                401 -> "No se pudo autenticar. Revisa el número y la contraseña."
                                403 -> "Tu cuenta todavía no está habilitada para esta acción."
                                404 -> "Servicio de SolvoVio no encontrado en el servidor. Actualiza los archivos del hosting."
                                500 -> "El servidor de SolvoVio tuvo un error interno."
                                else -> "No se pudo completar la solicitud con el servidor de SolvoVio (${response.code})."
                            }
                            JSONObject().put("ok", false).put("http_code", response.code).put("error", error)
                        }
                    }
                    deliver(cb, value)
                }
            }
        })
    }
}
