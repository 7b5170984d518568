package com.solvovio.pasajero

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun ColumnScope.PassengerAppColumnContent(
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
    Button(onClick = {
      onConfirm(context, globalOffer, reference, destination, message, tripType, passengerCount, cargoCategory, pickupLat, pickupLng, destinationLat, destinationLng, routePreview, requestId, lastUiState, screen)
    }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B2138)), content = { Text("Publicar solicitud") })
  }
}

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
    // Checks run in order and the first failure sets the message and returns, so nothing is posted
    // until pickup, destination and the trip-type field are filled.
    if (reference.value.isBlank() || destination.value.isBlank()) { message.value = "Completa recogida y destino"; return }
    // An empty or non-numeric count parses as 0, so it is rejected here, but only for "pasajeros"
    // trips.
    if (tripType.value == "pasajeros" && (passengerCount.value.toIntOrNull() ?: 0) < 1) { message.value = "Indica cuántos pasajeros viajarán"; return }
    if (tripType.value == "carga" && cargoCategory.value.isBlank()) { message.value = "Selecciona si la carga es ligera, mediana o pesada"; return }
    // For other trip types an unparsable count is sent as 1. The cargo category is sent as JSON
    // null unless the trip is "carga". An empty offer becomes 0.0, and "150" becomes 150.0.
    val body = JSONObject()
        .put("referencia", reference.value)
        .put("destino", destination.value)
        .put("tipo_viaje", tripType.value)
        .put("cantidad_pasajeros", passengerCount.value.toIntOrNull() ?: 1)
        .put("categoria_carga", if (tripType.value == "carga") cargoCategory.value else JSONObject.NULL)
        .put("precio_ofertado", globalOffer.value.toDoubleOrNull() ?: 0.0)
    // Each coordinate is added only when known, and independently, so the body may carry a
    // latitude without its longitude.
    pickupLat.value?.let { body.put("origen_lat", it) }
    pickupLng.value?.let { body.put("origen_lng", it) }
    destinationLat.value?.let { body.put("destino_lat", it) }
    destinationLng.value?.let { body.put("destino_lng", it) }
    // The route is sent only when the preview holds a "coordinates" array.
    routePreview.value.optJSONArray("coordinates")?.let { body.put("ruta", it) }
    // optInt gives 0 when the preview lacks the key.
    body.put("ruta_distancia_m", routePreview.value.optInt("distance_m"))
    body.put("ruta_duracion_s", routePreview.value.optInt("duration_s"))

    // On success the id is saved under "request_id" in the "solvovio" preferences before switching
    // to the wait screen.
    Api.post("solicitud_global.php", body, true) { j ->
        if (j.optBoolean("ok")) { requestId.intValue = j.optInt("solicitud_id"); context.getSharedPreferences("solvovio", Context.MODE_PRIVATE).edit().putInt("request_id", requestId.intValue).apply(); lastUiState.value = "pendiente"; screen.value = "globalWait" }
        // Success clears the message. Otherwise the server's "error" text is shown, or "" when
        // absent.
        message.value = if (j.optBoolean("ok")) "" else j.optString("error")
    }
}
