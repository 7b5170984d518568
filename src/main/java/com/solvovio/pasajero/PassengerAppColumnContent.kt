/*
 * Builds the passenger's trip form and the global request card in Compose, plus the helpers they
 * call for location capture, driver loading and publishing. Every piece of state lives in
 * MutableState holders owned by the caller. The composables read and write those holders, and the
 * helpers fill them later from position, reverse-lookup and Api callbacks. Tapping the pickup icon
 * either captures the position at once or sets capturePickupAfterPermission and launches the
 * permission request. Publishing checks the fields in order, builds a JSON body from the same
 * holders, posts it, and on success moves screen to "globalWait".
 */
package com.solvovio.pasajero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the caller's state holders so the form can be drawn by calling this object like a
 * function. Each field is a holder rather than a value, so writes made here and in async callbacks
 * land in the caller's state.
 */
internal class PassengerAppColumnContent(
    private val context: Context,
    private val pickupPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val referenceDelegate: MutableState<String>,
    private val pickupLatDelegate: MutableState<Double?>,
    private val pickupLngDelegate: MutableState<Double?>,
    private val messageDelegate: MutableState<String>,
    private val capturePickupAfterPermissionDelegate: MutableState<Boolean>,
    private val destinationDelegate: MutableState<String>,
    private val destinationLatDelegate: MutableState<Double?>,
    private val destinationLngDelegate: MutableState<Double?>,
    private val routePreviewDelegate: MutableState<JSONObject>,
    private val screenDelegate: MutableState<String>,
    private val tripTypeDelegate: MutableState<String>,
    private val passengerCountDelegate: MutableState<String>,
    private val cargoCategoryDelegate: MutableState<String>,
    private val driversDelegate: MutableState<JSONArray?>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Locals delegate to the holders, so reads subscribe this composition to changes and
        // assignments write straight back. pickupLat and pickupLng are read-only here because only
        // passengerAppCapturePickup sets them.
        var reference by referenceDelegate
        val pickupLat by pickupLatDelegate
        val pickupLng by pickupLngDelegate
        var message by messageDelegate
        var capturePickupAfterPermission by capturePickupAfterPermissionDelegate
        var destination by destinationDelegate
        var destinationLat by destinationLatDelegate
        var destinationLng by destinationLngDelegate
        var routePreview by routePreviewDelegate
        var screen by screenDelegate
        var tripType by tripTypeDelegate
        var passengerCount by passengerCountDelegate
        var cargoCategory by cargoCategoryDelegate
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Tu recorrido", fontSize = 20.sp, fontWeight = FontWeight.Black)
            RouteInputField(
                label = "¿Dónde te recogemos?",
                value = reference,
                onValueChange = { reference = it },
                actionIcon = Icons.Default.MyLocation,
                onAction = {
                    // Capture right away with fine location; otherwise ask first and capture once granted.
                    val hasFine =
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                    if (hasFine) {
                        // The holders themselves are passed, not their current values, because the
                        // capture finishes asynchronously and must write into state that outlives
                        // this click.
                        passengerAppCapturePickup(
                            context,
                            pickupLatDelegate,
                            pickupLngDelegate,
                            referenceDelegate,
                            messageDelegate,
                        )
                    } else {
                        // The flag is set before the launch so that it is already true by the time
                        // any permission result comes back. Both fine and coarse location are
                        // requested together.
                        capturePickupAfterPermission = true
                        pickupPermission.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    }
                },
                actionDescription = "Capturar mi ubicación",
            )
            // Any edit to the destination text clears the map-picked coordinates and empties
            // routePreview. An empty JSONObject gives false for optBoolean("ok"), so the route
            // preview further down disappears until a new destination is picked.
            RouteInputField(
                label = "¿A dónde vas?",
                value = destination,
                onValueChange = {
                    destination = it
                    destinationLat = null
                    destinationLng = null
                    routePreview = JSONObject()
                },
                actionIcon = Icons.Default.Map,
                onAction = {
                    if (pickupLat != null && pickupLng != null) {
                        // The destination map is only opened once a pickup point exists. Otherwise
                        // the user is told to capture the pickup first.
                        screen = "destinationMap"
                    } else {
                        message = "Primero toca el icono de ubicación en recogida para fijar tu punto de partida."
                    }
                },
                actionDescription = "Elegir destino en el mapa",
            )
            Text("¿Qué vas a transportar?", fontSize = 16.sp, fontWeight = FontWeight.Black)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = tripType == "pasajeros",
                    onClick = { tripType = "pasajeros" },
                    label = { Text("Pasajeros") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                )
                FilterChip(
                    selected = tripType == "carga",
                    onClick = { tripType = "carga" },
                    label = { Text("Carga") },
                    leadingIcon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) },
                )
            }
            // tripType only ever takes "pasajeros" or "carga" from the two chips above. The count
            // field keeps digits only and at most two of them, so typing "1a23" leaves "12".
            if (tripType == "pasajeros") {
                OutlinedTextField(
                    value = passengerCount,
                    onValueChange = { passengerCount = it.filter { ch -> ch.isDigit() }.take(2) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pasajeros") },
                    supportingText = { Text("¿Cuántas personas viajan?") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                )
            }
            // The cargo section replaces the passenger count when the trip is cargo. Its size is
            // stored as the lowercase keys "ligera", "mediana" and "pesada".
            if (tripType == "carga") {
                Text("¿Qué tamaño de carga llevarás?", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("El chofer verá esta categoría antes de proponerte el precio.", color = Muted, fontSize = 12.sp)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Each chip gets weight 1f, so the three split the row width equally.
                    CargoCategoryChip(
                        label = "Ligera",
                        selected = cargoCategory == "ligera",
                        onClick = { cargoCategory = "ligera" },
                        modifier = Modifier.weight(1f),
                    )
                    CargoCategoryChip(
                        label = "Mediana",
                        selected = cargoCategory == "mediana",
                        onClick = { cargoCategory = "mediana" },
                        modifier = Modifier.weight(1f),
                    )
                    CargoCategoryChip(
                        label = "Pesada",
                        selected = cargoCategory == "pesada",
                        onClick = { cargoCategory = "pesada" },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Shows the raw stored key. If cargoCategory is still blank, the label ends with
                // nothing after the colon.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFFF8E8),
                ) {
                    Text(
                        "Categoría seleccionada: $cargoCategory",
                        modifier = Modifier.padding(12.dp),
                        color = Ink,
                        fontSize = 12.sp,
                    )
                }
            }
            // The preview appears only when the route answer says ok and both ends have
            // coordinates. If any of the five checks fails, nothing is drawn in its place.
            if (routePreview.optBoolean("ok") &&
                pickupLat != null &&
                pickupLng != null &&
                destinationLat != null &&
                destinationLng != null
            ) {
                // Delegated locals cannot be smart-cast after the null checks, so the non-null
                // assertions are needed even though the condition above already guarantees them.
                AnimatedRoutePreview(pickupLat!!, pickupLng!!, destinationLat!!, destinationLng!!, routePreview)
                // distance_m is taken as whole meters and divided into kilometers. For example,
                // 12345 gives 12.345, shown as "12.3 km". Locale.US keeps the decimal separator a
                // dot whatever the device language.
                val km = routePreview.optInt("distance_m") / 1000.0
                Text(
                    String.format(Locale.US, "Recorrido seleccionado · %.1f km", km),
                    color = Green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Only the drivers list and the message are touched. The loaded list goes into
            // driversDelegate for other code to display.
            Button(
                onClick = { passengerAppLoadDrivers(driversDelegate, messageDelegate) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Blue),
            ) {
                Text("Buscar choferes")
            }
        }
    }
}

/**
 * Draws the card where the passenger sets an offered price in CUP and publishes the trip as an
 * open request. The whole form state is handed through to onConfirm.
 */
@Composable
internal fun ColumnScope.GlobalRequestCardContent(
    context: Context,
    globalOffer: MutableState<String>,
    reference: MutableState<String>,
    destination: MutableState<String>,
    message: MutableState<String>,
    tripType: MutableState<String>,
    passengerCount: MutableState<String>,
    cargoCategory: MutableState<String>,
    pickupLat: MutableState<Double?>,
    pickupLng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    routePreview: MutableState<JSONObject>,
    requestId: MutableIntState,
    lastUiState: MutableState<String>,
    screen: MutableState<String>,
) {
  Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text(text = "Solicitud global", fontWeight = FontWeight.Black, fontSize = 20.sp)
    Text(text = "Publícala para que los choferes disponibles de tu municipio puedan verla y elegirla.", color = Muted, fontSize = 13.sp)
    // Keep only digits, at most 6 of them
    OutlinedTextField(value = globalOffer.value, onValueChange = { raw -> globalOffer.value = raw.filter { ch -> ch.isDigit() }.take(6) }, modifier = Modifier.fillMaxWidth(), label = { Text("Tu oferta") }, suffix = { Text("CUP") }, supportingText = { Text("Precio que ofreces por el viaje") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    // Every holder is passed by reference, because onConfirm both reads the form and writes the
    // outcome into message, requestId, lastUiState and screen.
    Button(onClick = {
      onConfirm(context, globalOffer, reference, destination, message, tripType, passengerCount, cargoCategory, pickupLat, pickupLng, destinationLat, destinationLng, routePreview, requestId, lastUiState, screen)
    }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Ink), content = { Text("Publicar solicitud") })
  }
}

/**
 * Checks run in a fixed order: addresses, then passenger count, then cargo size. The first failure
 * writes its text to message and returns before anything is sent. The offer itself is never
 * checked, so an empty offer still publishes.
 */
private fun onConfirm(
    context: Context,
    globalOffer: MutableState<String>,
    reference: MutableState<String>,
    destination: MutableState<String>,
    message: MutableState<String>,
    tripType: MutableState<String>,
    passengerCount: MutableState<String>,
    cargoCategory: MutableState<String>,
    pickupLat: MutableState<Double?>,
    pickupLng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    routePreview: MutableState<JSONObject>,
    requestId: MutableIntState,
    lastUiState: MutableState<String>,
    screen: MutableState<String>,
) {
    if (reference.value.isBlank() || destination.value.isBlank()) { message.value = "Completa recogida y destino"; return }
    // An empty count, or "0" or "00", parses to 0 and stops here. This check applies only to
    // passenger trips.
    if (tripType.value == "pasajeros" && (passengerCount.value.toIntOrNull() ?: 0) < 1) { message.value = "Indica cuántos pasajeros viajarán"; return }
    // Blocks a cargo trip with no size chosen, since the selected size is sent with the request.
    if (tripType.value == "carga" && cargoCategory.value.isBlank()) { message.value = "Selecciona si la carga es ligera, mediana o pesada"; return }
    // For a cargo trip the count may be empty, and then 1 is sent. categoria_carga is set to
    // JSONObject.NULL for passenger trips, so the key is present with a JSON null rather than left
    // out. An empty offer goes as 0.0.
    val body = JSONObject()
        .put("referencia", reference.value)
        .put("destino", destination.value)
        .put("tipo_viaje", tripType.value)
        .put("cantidad_pasajeros", passengerCount.value.toIntOrNull() ?: 1)
        .put("categoria_carga", if (tripType.value == "carga") cargoCategory.value else JSONObject.NULL)
        .put("precio_ofertado", globalOffer.value.toDoubleOrNull() ?: 0.0)
    // Coordinates are added only when known, so missing ends leave their keys out of the body
    // instead of sending nulls.
    pickupLat.value?.let { body.put("origen_lat", it) }
    pickupLng.value?.let { body.put("origen_lng", it) }
    destinationLat.value?.let { body.put("destino_lat", it) }
    destinationLng.value?.let { body.put("destino_lng", it) }
    // The route polyline is sent only if the preview holds a coordinates array. Distance and
    // duration are always sent, and optInt makes both 0 when the preview is empty.
    routePreview.value.optJSONArray("coordinates")?.let { body.put("ruta", it) }
    body.put("ruta_distancia_m", routePreview.value.optInt("distance_m"))
    body.put("ruta_duracion_s", routePreview.value.optInt("duration_s"))

    // On success the id is saved under "request_id" in the "solvovio" preferences before switching
    // to the wait screen.
    Api.post("solicitud_global.php", body, true) { j ->
        if (j.optBoolean("ok")) { requestId.intValue = j.optInt("solicitud_id"); context.getSharedPreferences("solvovio", Context.MODE_PRIVATE).edit().putInt("request_id", requestId.intValue).apply(); lastUiState.value = "pendiente"; screen.value = "globalWait" }
        // A success clears any earlier message. A failure shows the server's error text, which is
        // empty when the answer has no error key.
        message.value = if (j.optBoolean("ok")) "" else j.optString("error")
    }
}

/**
 * One of the three cargo sizes; the selected chip is filled in blue with white text.
 */
@Composable
private fun CargoCategoryChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the selectable Surface overload, so the chip is clickable and carries its selected
    // state for accessibility.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) Blue else Color(0xFFF0F4F9),
    ) {
        Text(
            label,
            modifier = Modifier.padding(vertical = 10.dp),
            color = if (selected) Color.White else Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Fills the pickup from the phone's position: coordinates first, then the address label once the
 * reverse lookup answers. Errors, a refused permission among them, end up in the message.
 */
internal fun passengerAppCapturePickup(
    context: Context,
    pickupLat: MutableState<Double?>,
    pickupLng: MutableState<Double?>,
    reference: MutableState<String>,
    message: MutableState<String>,
) {
    // The success callback stores the coordinates and clears the message first, then starts the
    // reverse lookup. When that answers, it overwrites the pickup text, including anything the
    // user typed in the meantime.
    captureCurrentPosition(context, { location ->
        pickupLat.value = location.latitude
        pickupLng.value = location.longitude
        message.value = ""
        reversePlace(context, location.latitude, location.longitude) { reference.value = it }
    }, { error -> message.value = error })
}

/**
 * Loads the available drivers into drivers; an empty list or a failure is told in the message.
 */
internal fun passengerAppLoadDrivers(drivers: MutableState<JSONArray?>, message: MutableState<String>) {
    // Reads the choferes array from the answer. If it is absent, the error text is shown and
    // drivers keeps its previous value.
    Api.get("choferes.php", true) { j ->
        val list = j.optJSONArray("choferes")
        if (list == null) {
            message.value = j.optString("error")
        } else {
            // An empty array is still stored, replacing any earlier list, and a no-drivers notice
            // is shown. A non-empty list clears the message.
            drivers.value = list
            message.value = if (list.length() == 0) "No hay choferes disponibles en este momento." else ""
        }
    }
}
