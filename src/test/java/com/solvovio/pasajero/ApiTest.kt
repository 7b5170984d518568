/*
 * Checks Api against a MockWebServer. Each test queues canned replies, calls Api.get or Api.post,
 * then pumps the main looper with awaitMain until the callback has delivered its JSONObject. The
 * assertions fix the contract: callbacks run on the main thread and JSON bodies pass through.
 * Error statuses, non-JSON bodies, network failures and cut bodies all become objects with ok
 * false and an error text.
 */
package com.solvovio.pasajero

import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * JUnit 4 makes a new instance per test, so each test gets its own server and queued replies
     * never carry over.
     */
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // Api's base and token outlive a single test, so both are set again before every one.
        Api.base = server.url("/api/").toString()
        Api.token = ""
    }

    @After fun stop() = server.shutdown()

    private fun get(body: String, code: Int = 200, auth: Boolean = false): JSONObject {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        var result: JSONObject? = null
        Api.get("x.php", auth) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            result = it
        }
        // Blocks until the callback has set result, running queued main-looper work in between,
        // and fails after 10 s.
        return awaitMain { result }
    }

    @Test fun jsonRepliesPassThroughOrKeepTheirErrorFields() {
        val ok = get("""{"acceso":"activo"}""")
        assertEquals("activo", ok.getString("acceso"))
        // A 200 JSON reply comes back untouched, with no ok field added.
        assertFalse(ok.has("ok"))
        val error = get("""{"error":"Precio inválido","campo":"precio"}""", 422)
        assertEquals("Precio inválido", error.getString("error"))
        assertEquals("precio", error.getString("campo"))
        // The error reply keeps its own fields and gains ok false plus the HTTP status as
        // http_code.
        assertFalse(error.getBoolean("ok"))
        assertEquals(422, error.getInt("http_code"))
    }

    @Test fun htmlAndNonJsonRepliesGetTheStatusMessage() {
        // For a 404 HTML page, the error text starts with the fixed service-not-found sentence.
        val page = get("<!DOCTYPE html><html><body>No encontrado</body></html>", 404)
        assertEquals(404, page.getInt("http_code"))
        assertTrue(page.getString("error").startsWith("Servicio de SolvoVio no encontrado"))
        // For plain text with status 200, the error text ends with the status in brackets.
        val text = get("hola")
        assertFalse(text.getBoolean("ok"))
        assertTrue(text.getString("error").endsWith("(200)."))
    }

    @Test fun networkFailureAndPostGiveOkFalseOnMain() {
        // Port 1 on the loopback address is expected to refuse the connection, so no reply comes
        // at all.
        Api.base = "http://127.0.0.1:1/"
        var result: JSONObject? = null
        Api.post("solicitud_global.php", JSONObject().put("a", 1)) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            result = it
        }
        val failure = awaitMain { result }
        assertFalse(failure.getBoolean("ok"))
        assertTrue(failure.getString("error").isNotBlank())
    }

    @Test fun bodyCutMidwayEndsInOneErrorCallback() {
        repeat(2) {
            // Each reply sends about 4 kB of body and drops the socket partway through: one for
            // the GET and one for the POST below.
            server.enqueue(MockResponse().setBody("{\"texto\":\"${"x".repeat(4000)}\"}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        }
        val results = mutableListOf<JSONObject>()
        Api.get("x.php") { results += it }
        Api.post("y.php", JSONObject()) { results += it }
        // Waits for two callbacks, one per call, and requires each to be a failure.
        awaitMain { results.takeIf { it.size == 2 } }.forEach {
            assertFalse(it.getBoolean("ok"))
            assertTrue(it.getString("error").isNotBlank())
        }
    }

    @Test fun authorizationGoesOnlyWithAuthAndToken() {
        get("{}", auth = true)
        // With auth asked but an empty token, no Authorization header is sent. A token alone
        // without auth sends none either. Only both together give Bearer followed by the token.
        assertNull(server.takeRequest().getHeader("Authorization"))
        Api.token = "abc"
        get("{}")
        assertNull(server.takeRequest().getHeader("Authorization"))
        get("{}", auth = true)
        assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"))
    }
}
