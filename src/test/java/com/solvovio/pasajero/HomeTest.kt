/*
 * Exercises MainActivity's home screen with StubBackend and Robolectric's location shadow. It
 * covers the first screen and its notification request, the menu, the locality picker, pickup
 * capture through the permission dialog, and choosing a destination on the osmdroid map. Map taps
 * go straight to the map's MapEventsOverlay. The route test uses StubBackend.routeDelays to make
 * two ruta.php replies arrive out of order, then checks that the screen keeps the route of the
 * last tap.
 */
package com.solvovio.pasajero

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvovio.pasajero.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Every test starts once the home text is visible, so the activity and its first composition
     * are ready.
     */
    private fun launch() = stub.launchApp().also { compose.waitForText("Tu recorrido") }

    /**
     * Matches an editable node whose text equals the given string, which is its label while empty
     * and its value once filled.
     */
    private fun pickupField(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    /**
     * A fresh 15 m fix, inside the 20 m bar, so a running capture takes it at once.
     */
    private fun sendFix() = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 20.02
        longitude = -75.82
        accuracy = 15f
        time = System.currentTimeMillis()
    })

    @Test fun launchShowsHomeAndAsksForNotifications() {
        val scenario = launch()
        listOf("Viajar", "Solicitud global", "Elige tu localidad", "Buscar choferes").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
        }
    }

    @Test fun menuMovesBetweenScreensAndDestinationNeedsPickup() {
        launch()
        compose.onNodeWithText("Viajar").assertIsSelected()
        compose.onNodeWithText("Mi solicitud").performClick()
        compose.onNodeWithText("Solicitud publicada").assertExists()
        compose.onNodeWithText("Mi solicitud").assertIsSelected()
        compose.onNodeWithText("Volver al inicio").performClick()
        // Tapping Destino without a pickup keeps Viajar selected and shows the hint instead of
        // opening the picker.
        compose.onNodeWithText("Destino").performClick()
        compose.waitForText("Captura primero tu ubicación de recogida")
        compose.onNodeWithText("Viajar").assertIsSelected()
    }

    @Test fun localityPickerFillsThePickup() {
        launch()
        compose.onNodeWithText("Holguín").performClick()
        pickupField("Holguín").assertExists()
    }

    /** Answers the permission dialog that is showing, as the user would. */
    private fun answerPermissionDialog(activity: Activity, grant: Boolean): Array<String> {
        // Robolectric records a permission request as an activity started for result, with the
        // names in its intent. Replying to that intent with one result per name is how the grant
        // or denial reaches the activity.
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        val names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting before the reply makes later permission checks agree with the result the
        // activity receives.
        if (grant) shadowOf(activity).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            dialog,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
        return names
    }

    @Test fun pickupIsCapturedOnceLocationIsAllowed() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val scenario = launch()
        // The dialog raised at launch is answered first, as denied; only then does the capture tap
        // raise a second one, which must ask for fine location.
        scenario.onActivity { answerPermissionDialog(it, grant = false) }
        compose.onNodeWithContentDescription("Capturar mi ubicación").performClick()
        scenario.onActivity { assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in answerPermissionDialog(it, grant = true)) }
        sendFix()
        // The fix's coordinates, at five decimals, end up both in the message and in the pickup
        // field.
        compose.waitForText("Ubicación seleccionada · 20.02000, -75.82000")
        pickupField("Ubicación seleccionada · 20.02000, -75.82000").assertExists()
    }

    @Test fun destinationChosenOnTheMapShowsTheRouteAtHome() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val scenario = launch()
        compose.onNodeWithContentDescription("Capturar mi ubicación").performClick()
        sendFix()
        compose.waitForText("Ubicación seleccionada", substring = true)
        compose.onNodeWithContentDescription("Elegir destino en el mapa").performClick()
        compose.waitForText("Elige tu destino")
        // The picker starts with a 0.0 km route, the baseline that the later wait compares
        // against.
        compose.waitForText("0.0 km · recorrido estimado")
        // The reply for a far first tap comes after the one for a near second tap.
        StubBackend.routeDelays += 1500L
        tap(scenario, 0.9f, 0.1f)
        // An empty queue means the first tap's request has taken its delay and is sleeping, so the
        // second tap's request is sent after it.
        compose.waitUntil(10_000) { StubBackend.routeDelays.isEmpty() }
        tap(scenario, 0.6f, 0.4f)
        // textOf throws while zero or several nodes match, hence runCatching; the wait ends once
        // the second tap's reply has replaced 0.0 km.
        compose.waitUntil(10_000) { runCatching { !textOf("km · recorrido estimado").startsWith("0.0 km") }.getOrDefault(false) }
        val near = textOf("km · recorrido estimado").substringBefore(" ·")
        // Gives the first tap's delayed reply time to arrive (1.5 s after its request) before the
        // choice is confirmed.
        Thread.sleep(2500)
        compose.onNodeWithText("Confirmar destino").assertIsEnabled().performClick()
        compose.waitForText("Recorrido seleccionado", substring = true)
        // The confirmed route must still show the second tap's distance, so the late reply to the
        // first tap was not applied.
        assertEquals("Recorrido seleccionado · $near", textOf("Recorrido seleccionado"))
        // The lookahead rejects 0.0 km, so the distance really came from a route reply.
        assertTrue(near.matches(Regex("""(?!0\.0)\d+\.\d km""")))
        // Pickup and destination fields both hold a selected-location text.
        compose.onAllNodes(hasSetTextAction() and hasText("Ubicación seleccionada", substring = true)).assertCountEquals(2)
    }

    private fun tap(scenario: ActivityScenario<MainActivity>, x: Float, y: Float) = scenario.onActivity {
        val map = findMap(it.window.decorView)
        val taps = map.overlays.filterIsInstance<MapEventsOverlay>().single()
        // x and y are fractions of the map's size; the event goes straight to the overlay's tap
        // handler, skipping touch dispatch.
        taps.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width * x, map.height * y, 0), map)
    }

    /**
     * Joins every Text value of the one node containing part; fetchSemanticsNode fails when no
     * node or more than one node matches.
     */
    private fun textOf(part: String) =
        compose.onNode(hasText(part, substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * Searches the view tree depth first. Branches without a map throw, and runCatching turns that
     * into null so the next child is tried. The top call throws when no MapView exists at all.
     */
    private fun findMap(view: View): MapView = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findMap(view.getChildAt(it)) }.getOrNull() }
        else -> error("no map")
    }
}
