/*
 * Checks the start-up gates of MainActivity against StubBackend: the update offer, its download
 * and install, snoozing it, and the maintenance and blocked access states. Each test shapes
 * StubBackend's release or acceso before launching, then waits for texts in the Compose tree.
 * StubBackendRule has order 0, so the backend is reset and Api points at it before the Compose
 * rule and the activity start. Download steps go through Robolectric's DownloadManager shadow,
 * whose recorded requests the tests read back.
 */
package com.solvovio.pasajero

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.solvovio.pasajero.stubs.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class GatesTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun offerVersion90() {
        // Robolectric's DownloadManager numbers from 0, which the app, like Android (from 1), reads
        // as no download; taking id 0 here gives the app's download id 1.
        app.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse(StubBackend.base)))
        // Version code 90 is above the 89 that StubBackend.reset puts in release;
        // sameVersionShowsNoCard runs with that default and sees no offer.
        StubBackend.release = JSONObject().put("version_code", 90).put("version_name", "9.0")
            .put("notes", "Mapa más rápido").put("apk_url", StubBackend.base + "apk/solvovio-90.apk")
    }


    /**
     * Waits up to 5 s until no node shows the text, failing otherwise.
     */
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Lets the app's own start requests come back before checking what they left out. */
    private fun settle() {
        var answered: JSONObject? = null
        // Api callbacks arrive on the main looper, so awaitMain pumps it until this reply is in;
        // waitForIdle then lets Compose apply what the app's own replies changed.
        Api.get("version.php") { answered = it }
        awaitMain { answered }
        compose.waitForIdle()
    }

    @Test fun newerVersionIsOfferedAndDownloaded() {
        offerVersion90()
        stub.launchApp()
        compose.waitForText("Hay una nueva versión")
        compose.onNodeWithText("Versión 9.0 · puedes seguir usando la app").assertExists()
        compose.onNodeWithText("Mapa más rápido").assertExists()
        compose.onNodeWithText("Actualizar").performClick()
        compose.waitForText("Descargando nueva versión")
        // Two requests: the dummy from offerVersion90 at index 0 and the app's APK download at
        // index 1.
        assertEquals(2, downloads.requestCount)
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(1))
        assertEquals(StubBackend.base + "apk/solvovio-90.apk", request.uri.toString())
    }

    @Test fun finishedDownloadIsInstalled() {
        offerVersion90()
        val scenario = stub.launchApp()
        compose.waitForText("Hay una nueva versión")
        compose.onNodeWithText("Actualizar").performClick()
        compose.waitForText("Descargando nueva versión")
        // Marking the shadow request successful is what the app reads as a finished download,
        // after which it offers to install.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(1)).status = DownloadManager.STATUS_SUCCESSFUL
        compose.waitForText("Instalar ahora")
        compose.onNodeWithText("Instalar ahora").performClick()
        scenario.onActivity {
            val install = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install intent opens the APK by its package-archive MIME type and must carry
            // read permission for its URI.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun laterSnoozesTheStartCheckButNotTheMenuRow() {
        offerVersion90()
        val scenario = stub.launchApp()
        compose.waitForText("Hay una nueva versión")
        compose.onNodeWithText("Más tarde").performClick()
        gone("Hay una nueva versión")
        val snooze = app.getSharedPreferences("solvovio", Context.MODE_PRIVATE).getLong("snooze_until", 0L)
        // The snooze should end 20 minutes (1,200,000 ms) after the tap; the 10 s slack covers the
        // time the test has taken since then.
        assertTrue(snooze - System.currentTimeMillis() in 1_190_000L..1_200_000L)
        // Recreating reruns the start check, which must now stay quiet while the snooze lasts,
        // while the menu row still opens the offer on demand.
        scenario.recreate()
        compose.waitForText("Tu recorrido")
        settle()
        compose.onAllNodesWithText("Hay una nueva versión").assertCountEquals(0)
        compose.onNodeWithText("Actualizaciones").performClick()
        compose.waitForText("Hay una nueva versión")
    }

    @Test fun sameVersionShowsNoCard() {
        stub.launchApp()
        compose.waitForText("Tu recorrido")
        settle()
        // With StubBackend's default release (code 89), no offer card appears once the start
        // replies are in.
        compose.onAllNodesWithText("Hay una nueva versión").assertCountEquals(0)
    }

    @Test fun maintenanceHidesTheAppUntilAccessReturns() {
        StubBackend.acceso = "mantenimiento"
        stub.launchApp()
        compose.waitForText("Plataforma en mantenimiento")
        compose.onNodeWithText("Estamos actualizando SolvoVio. Vuelve en unos minutos.").assertExists()
        compose.onNodeWithContentDescription("Mantenimiento").assertExists()
        // The home content is absent from the tree, not merely covered by the gate.
        compose.onAllNodesWithText("Tu recorrido").assertCountEquals(0)
        StubBackend.acceso = "activo"
        // Access is switched back before the retry tap, so the recheck finds activo and the home
        // screen returns.
        compose.onNodeWithText("Verificando acceso").performClick()
        compose.waitForText("Tu recorrido")
        gone("Plataforma en mantenimiento")
    }

    @Test fun blockedAccountIsSignedOut() {
        // A stored request id and a session token are set first, so the test can see that a
        // blocked answer clears both.
        app.getSharedPreferences("solvovio", Context.MODE_PRIVATE).edit().putInt("request_id", 7).commit()
        Api.token = "sesion"
        StubBackend.acceso = "bloqueado"
        stub.launchApp()
        compose.waitForText("Acceso suspendido")
        compose.onNodeWithText("Se cerrará tu sesión", substring = true).assertExists()
        compose.onNodeWithContentDescription("Acceso bloqueado").assertExists()
        assertEquals("", Api.token)
        assertEquals(0, app.getSharedPreferences("solvovio", Context.MODE_PRIVATE).getInt("request_id", 0))
    }
}
