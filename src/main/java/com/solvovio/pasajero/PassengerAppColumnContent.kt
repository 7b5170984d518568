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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; every value is read and written through the MutableState objects
 * passed in, so the caller owns them and they outlive each recomposition.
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
        // Delegated locals read the state objects during composition, so changes to them recompose
        // this content.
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
                        passengerAppCapturePickup(
                            context,
                            pickupLatDelegate,
                            pickupLngDelegate,
                            referenceDelegate,
                            messageDelegate,
                        )
                    } else {
                        // The flag is set before launching so the permission result, which arrives
                        // later, knows a capture was asked for.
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
            // Only the field for the current trip type is shown, but the other type's value is not
            // cleared when switching.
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
            if (tripType == "carga") {
                Text("¿Qué tamaño de carga llevarás?", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("El chofer verá esta categoría antes de proponerte el precio.", color = Muted, fontSize = 12.sp)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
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
            // optBoolean returns false when "ok" is absent, so the empty JSONObject set by a
            // destination edit hides this preview until a new route is stored.
            if (routePreview.optBoolean("ok") &&
                pickupLat != null &&
                pickupLng != null &&
                destinationLat != null &&
                destinationLng != null
            ) {
                // Locals delegated with `by` cannot be smart-cast, so `!!` restates the four null
                // checks in the condition just above.
                AnimatedRoutePreview(pickupLat!!, pickupLng!!, destinationLat!!, destinationLng!!, routePreview)
                // optInt gives 0 when "distance_m" is missing; 12500 m becomes 12.5 and prints as
                // "12.5 km". Locale.US keeps the decimal point a period whatever the device locale
                // is.
                val km = routePreview.optInt("distance_m") / 1000.0
                Text(
                    String.format(Locale.US, "Recorrido seleccionado · %.1f km", km),
                    color = Green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Loading drivers does not depend on the route, trip type or passenger fields being
            // filled.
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
