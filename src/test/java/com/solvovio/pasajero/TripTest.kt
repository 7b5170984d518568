/*
 * Covers MainActivity's trip request form against StubBackend. It tests passenger and cargo
 * details, the order of the publish checks, a published request with its wait screen and saved
 * request id, and the driver list with its photos and failure messages. Fields are found by the
 * text they show, and what reached the backend is read back from StubBackend.requests.
 */
package com.solvovio.pasajero

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solvovio.pasajero.stubs.StubBackend
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Driver photos are decoded and drawn for real.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripTest {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun launch() = stub.launchApp().also { compose.waitForText("Tu recorrido") }

    /**
     * Matches an editable node by the text it shows: its label while empty, its value once typed.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun publish(expected: String) {
        // Taps the button and waits for the expected text, whether that is an error or the wait
        // screen.
        compose.onNodeWithText("Publicar solicitud").performClick()
        compose.waitForText(expected)
    }

    @Test fun tripDetailsSwitchBetweenPassengersAndCargo() {
        launch()
        field("Pasajeros").performTextInput("1a23")
        // Typing 1a23 must leave 12: the test expects the letter dropped and the digits cut short,
        // not 123.
        field("12").assertExists()
        compose.onNodeWithText("Carga").performClick()
        compose.onNodeWithText("¿Qué tamaño de carga llevarás?").assertExists()
        // Choosing Carga swaps the passenger question for the cargo size question.
        compose.onAllNodesWithText("¿Cuántas personas viajan?").assertCountEquals(0)
        compose.onNodeWithText("Mediana").performClick()
        compose.onNodeWithText("Mediana").assertIsSelected()
        compose.onNodeWithText("Categoría seleccionada: mediana").assertExists()
    }

    @Test fun publishingChecksItsFieldsInOrder() {
        launch()
        // Messages come in a fixed order: pickup and destination first, then passengers, then the
        // cargo size; each shows only once the earlier check passes.
        publish("Completa recogida y destino")
        field("¿Dónde te recogemos?").performTextInput("Parque Céspedes")
        field("¿A dónde vas?").performTextInput("Hospital Provincial")
        publish("Indica cuántos pasajeros viajarán")
        compose.onNodeWithText("Carga").performClick()
        publish("Selecciona si la carga es ligera, mediana o pesada")
        // StubBackend stored no request, so none of these attempts was accepted.
        assertEquals(0, StubBackend.requests.size)
    }

    @Test fun publishedRequestOpensTheWaitScreenAndRejectionsShowTheirError() {
        launch()
        field("¿Dónde te recogemos?").performTextInput("Parque Céspedes")
        field("¿A dónde vas?").performTextInput("Hospital Provincial")
        field("Pasajeros").performTextInput("3")
        field("Tu oferta").performTextInput("150")
        publish("Solicitud publicada")
        // StubBackend's ids start at 1 after reset, so the first request is #1.
        compose.onNodeWithText("Solicitud #1").assertExists()
        compose.onNodeWithText("Estado: pendiente").assertExists()
        val sent = StubBackend.requests.single()
        assertEquals("Parque Céspedes", sent.getString("referencia"))
        assertEquals("Hospital Provincial", sent.getString("destino"))
        assertEquals("pasajeros", sent.getString("tipo_viaje"))
        assertEquals(3, sent.getInt("cantidad_pasajeros"))
        assertEquals(150.0, sent.getDouble("precio_ofertado"), 0.0)
        // Typed addresses carry no captured coordinates, so origen_lat is left out of the body.
        assertFalse(sent.has("origen_lat"))
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("solvovio", Context.MODE_PRIVATE)
        // The app keeps the new request id in the solvovio preferences.
        assertEquals(1, prefs.getInt("request_id", 0))

        compose.onNodeWithText("Volver al inicio").performClick()
        // The price field now shows 150, so it is found by that value in order to clear it.
        field("150").performTextClearance()
        publish("Indica un precio mayor que cero")
        // Whichever side rejects the empty price, StubBackend stores no second request.
        assertEquals(1, StubBackend.requests.size)
    }

    @Test fun driversAreListedAndExpandWithTheirPhotos() {
        launch()
        compose.onNodeWithText("Buscar choferes").performClick()
        compose.waitForText("Yordanis Pérez")
        compose.onNodeWithText("Marisol Rivero").assertExists()
        compose.onNodeWithText("Yordanis Pérez").performClick()
        compose.waitForText("Conoce al chofer antes de solicitar")
        // The expanded card's two images carry the driver's name and the vehicle plate from
        // choferes.json as descriptions.
        val photos = hasContentDescription("Yordanis Pérez") or hasContentDescription("T-1234")
        // The wait covers the photos being fetched from StubBackend's fotos/ before both described
        // nodes exist.
        compose.waitUntil(10_000) { compose.onAllNodes(photos, useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Sin foto").assertCountEquals(0)
        compose.onNodeWithText("Yordanis Pérez").performClick()
        // A second tap on the same driver collapses the card.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Conoce al chofer antes de solicitar").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun driverSearchTellsOfAnEmptyListAndOfErrors() {
        // An empty JSONArray makes choferes.php answer with an empty list.
        StubBackend.drivers = JSONArray()
        launch()
        compose.onNodeWithText("Buscar choferes").performClick()
        compose.waitForText("No hay choferes disponibles en este momento.")
        // Under a path that StubBackend does not serve, choferes.php comes back as a 404 HTML
        // page; StubBackendRule resets base before the next test.
        Api.base = StubBackend.base + "sin-servicio/"
        compose.onNodeWithText("Buscar choferes").performClick()
        compose.waitForText("Servicio de SolvoVio no encontrado en el servidor. Actualiza los archivos del hosting.")
    }
}
