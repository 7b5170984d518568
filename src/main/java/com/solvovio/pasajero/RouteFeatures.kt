/*
 * Lets a rider pick a trip destination on an osmdroid map, then fetches and animates a route to
 * it, with helpers that get the device position and turn coordinates into a place label.
 * captureCurrentPosition first tries recent cached fixes, then listens to the GPS and network
 * providers. It keeps the best-scoring fix and reports through a single finish path, guarded by a
 * delivered flag, with timed fallbacks posted to the main looper. In DestinationPicker each map
 * tap writes the selected state, and an effect keyed on its coordinates starts reversePlace and a
 * ruta.php request whose replies fill label and route. A reveal counter then grows over the route
 * coordinates, and the AndroidView update block redraws the markers and a polyline prefix from it,
 * as AnimatedRoutePreview also does for a fixed trip.
 */
package com.solvovio.pasajero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Suppress("DEPRECATION")
private fun safeRouteViewport(map: MapView, points: List<GeoPoint>) {
    // Centra el mapa en el recuadro de los puntos y elige el zoom según su extensión.
    if (points.isEmpty()) return
    // These four extremes form the bounding box, and its midpoint becomes the map center.
    val north = points.maxOf { it.latitude }
    val south = points.minOf { it.latitude }
    val east = points.maxOf { it.longitude }
    val west = points.minOf { it.longitude }
    val center = GeoPoint((north + south) / 2.0, (east + west) / 2.0)
    // Span is the larger side of the box in degrees. For example, 0.010 of latitude by 0.005 of
    // longitude gives 0.010, which first matches the 0.015 branch below and zooms to 13.3.
    val span = maxOf(north - south, east - west)
    // The branches are tested in order, so the smallest matching threshold wins and tighter routes
    // zoom closer.
    val wideZoom = when {
        span < 0.004 -> 14.6
        span < 0.008 -> 14.0
        span < 0.015 -> 13.3
        span < 0.03 -> 12.5
        span < 0.06 -> 11.7
        else -> 10.8
    }
    map.controller.setCenter(center)
    map.controller.setZoom(wideZoom)
}

/**
 * Reports at most one outcome, either onLocation or onError. When a fresh cached fix qualifies,
 * the callback runs synchronously before this function returns; otherwise it runs later on the
 * main looper.
 */
fun captureCurrentPosition(
    context: Context,
    onLocation: (Location) -> Unit,
    onError: (String) -> Unit
) {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // Either permission is enough, so a coarse-only grant still proceeds and may yield only
    // network fixes.
    if (!fine && !coarse) {
        onError("Necesitamos permiso de ubicación para localizarte.")
        return
    }
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // A provider query that throws counts as disabled instead of crashing the caller.
    val gpsEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
    val networkEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
    if (!gpsEnabled && !networkEnabled) {
        onError("Activa la ubicación del teléfono para capturar tu punto de recogida.")
        return
    }

    // This state is shared by the local functions, the listeners and the delayed posts. All of
    // them run on the main looper, so the state needs no locking once the function has returned.
    var delivered = false
    var bestLocation: Location? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val activeListeners = mutableListOf<LocationListener>()
    // Captured once and used only for the age limits on cached fixes.
    val now = System.currentTimeMillis()

    // Lower is better: accuracy in meters plus 0.35 per second of age, with age capped at 120 s
    // (at most 42). A 15 m fix that is 10 s old scores 18.5, and a 10 m fix that is 60 s old
    // scores 31, so the fresher fix wins. A fix without accuracy counts as 999.
    fun qualityScore(location: Location): Float {
        val ageMs = (System.currentTimeMillis() - location.time).coerceAtLeast(0L)
        val agePenalty = (ageMs / 1000f).coerceAtMost(120f) * 0.35f
        val accuracy = if (location.hasAccuracy()) location.accuracy else 999f
        return accuracy + agePenalty
    }

    fun considerLocation(location: Location?) {
        if (location == null || delivered) return
        // A fix at exactly 0,0 is discarded as unusable.
        if (location.latitude == 0.0 && location.longitude == 0.0) return
        // On a tie the earlier fix is kept, because the comparison is strict.
        if (bestLocation == null || qualityScore(location) < qualityScore(bestLocation!!)) {
            bestLocation = location
        }
    }

    fun stopUpdates() {
        activeListeners.forEach { listener ->
            runCatching { locationManager.removeUpdates(listener) }
        }
        activeListeners.clear()
    }

    // The single delivery path: it flips delivered so later callbacks are ignored, unregisters
    // every listener and clears the pending 8 s and 20 s checks posted through mainHandler.
    fun finish(location: Location) {
        if (delivered) return
        delivered = true
        stopUpdates()
        mainHandler.removeCallbacksAndMessages(null)
        onLocation(location)
    }

    // Requests updates every 500 ms with no minimum distance, delivered on the main looper. A
    // listener is recorded only if registration did not throw, so stopUpdates removes exactly the
    // ones Android accepted.
    fun listen(provider: String) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                considerLocation(location)
                // Acts on the best fix so far, not only the newest one, and finishes as soon as it
                // reaches 20 m or better.
                val current = bestLocation ?: return
                if (current.hasAccuracy() && current.accuracy <= 20f) {
                    finish(current)
                }
            }
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
            @Deprecated("Deprecated in Android")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        val ok = runCatching {
            locationManager.requestLocationUpdates(provider, 500L, 0f, listener, Looper.getMainLooper())
            true
        }.getOrDefault(false)
        if (ok) activeListeners.add(listener)
    }

    // Cached GPS fixes are accepted up to 2 minutes old; cached network fixes only up to 60 s old.
    if (gpsEnabled) {
        considerLocation(runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            ?.takeIf { now - it.time <= 2 * 60 * 1000L })
    }
    if (networkEnabled) {
        considerLocation(runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
            ?.takeIf { now - it.time <= 60_000L })
    }
    val knownBest = bestLocation
    // A cached fix of 20 m or better that is at most 30 s old is returned at once, without
    // starting any listener.
    if (knownBest != null && knownBest.hasAccuracy() && knownBest.accuracy <= 20f && now - knownBest.time <= 30_000L) {
        finish(knownBest)
        return
    }

    if (gpsEnabled) listen(LocationManager.GPS_PROVIDER)
    if (networkEnabled) listen(LocationManager.NETWORK_PROVIDER)
    // Reached when every provider request threw, so nothing would ever call back.
    if (activeListeners.isEmpty()) {
        onError("Android no permitió iniciar la ubicación. Revisa el permiso de SolvoVio.")
        return
    }

    // Esperamos una lectura precisa: a los 8 s aceptamos hasta 40 m y a los 20 s hasta 60 m;
    // si no hay ninguna así, avisamos en lugar de entregar una posición imprecisa.
    mainHandler.postDelayed({
        if (!delivered) {
            val current = bestLocation
            if (current != null && current.hasAccuracy() && current.accuracy <= 40f) {
                finish(current)
            }
        }
    }, 8_000L)
    mainHandler.postDelayed({
        if (!delivered) {
            val current = bestLocation
            if (current != null && current.hasAccuracy() && current.accuracy <= 60f) {
                finish(current)
            } else {
                // Setting delivered here makes any later listener callback a no-op. This is the
                // last posted check, so nothing remains to remove from the handler.
                delivered = true
                stopUpdates()
                onError("Todavía no logramos una posición suficientemente precisa. Mantén la ubicación activada unos segundos y vuelve a tocar el botón.")
            }
        }
    }, 20_000L)
}

/**
 * Geocoder lookup runs on a new thread, and the label is posted back to the main looper. The label
 * joins street, house number, sub-locality and locality, dropping nulls and duplicates. If the
 * lookup throws, returns nothing or yields a blank string, it falls back to coordinates with five
 * decimals, for example 23.13000, -82.38000; Locale.US keeps the decimal point.
 */
fun reversePlace(context: Context, lat: Double, lng: Double, onResult: (String) -> Unit) {
    Thread {
        val address = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale("es", "CU"))
                .getFromLocation(lat, lng, 1)
                ?.firstOrNull()
                ?.let { listOfNotNull(it.thoroughfare, it.subThoroughfare, it.subLocality, it.locality)
                    .distinct().joinToString(", ") }
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
        val label = address ?: String.format(Locale.US, "Ubicación seleccionada · %.5f, %.5f", lat, lng)
        Handler(Looper.getMainLooper()).post { onResult(label) }
    }.start()
}

@Composable
fun RouteInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    actionIcon: ImageVector,
    onAction: () -> Unit,
    actionDescription: String
) {
    // A stateless, single-line text field: the caller owns the value, and the trailing icon button
    // runs onAction.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = onAction) {
                Icon(actionIcon, actionDescription)
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(18.dp)
    )
}

/**
 * Full-screen destination chooser. onConfirm receives the current label, the selected coordinates
 * and the last route JSON, and the button that calls it stays disabled until that route reports
 * ok.
 */
@Composable
fun DestinationPicker(
    originLat: Double,
    originLng: Double,
    initialLat: Double?,
    initialLng: Double?,
    onCancel: () -> Unit,
    onConfirm: (SelectedPlace, JSONObject) -> Unit
) {
    val context = LocalContext.current
    // Starts at the given initial point only when both coordinates are present; otherwise it
    // starts at the origin.
    var selected by remember { mutableStateOf(if (initialLat != null && initialLng != null) GeoPoint(initialLat, initialLng) else GeoPoint(originLat, originLng)) }
    var label by remember { mutableStateOf("Toca el mapa para elegir tu destino") }
    // The route starts empty, so optBoolean("ok") is false and confirming is blocked until a reply
    // arrives.
    var route by remember { mutableStateOf(JSONObject()) }
    var loading by remember { mutableStateOf(false) }
    var reveal by remember { mutableIntStateOf(0) }
    var mapViewRef by remember { mutableStateOf<MapView?>(null) }
    var destinationPulse by remember { mutableStateOf(false) }
    // The bottom card grows to 1.035 and back over 260 ms each time a new point is chosen.
    val destinationScale by animateFloatAsState(
        targetValue = if (destinationPulse) 1.035f else 1f,
        animationSpec = tween(260),
        label = "destinationPulse"
    )
    BackHandler(onBack = onCancel)

    DisposableEffect(Unit) {
        // Pairs with the onResume call in the map factory and releases the map when the picker
        // leaves composition.
        onDispose { mapViewRef?.onDetach() }
    }

    // Keyed on the coordinates, so a new tap cancels the pulse delay and restarts it. loading is
    // cleared only by a route reply that still matches the current point.
    LaunchedEffect(selected.latitude, selected.longitude) {
        destinationPulse = true
        delay(280)
        destinationPulse = false
        loading = true
        // Replies for a spot that a later tap has replaced are dropped.
        val target = selected
        reversePlace(context, selected.latitude, selected.longitude) { if (target == selected) label = it }
        // The query carries both the origin and the chosen destination, so the route always starts
        // from the origin.
        Api.get("ruta.php?olat=$originLat&olng=$originLng&dlat=${selected.latitude}&dlng=${selected.longitude}", true) {
            if (target == selected) { route = it; loading = false }
        }
    }
    // El trazo crece por tramos para animar el recorrido.
    LaunchedEffect(route.toString()) {
        // Resets the counter so each new route is drawn from its start.
        reveal = 0
        val total = route.optJSONArray("coordinates")?.length() ?: 0
        if (total <= 0) return@LaunchedEffect
        while (reveal < total) {
            // The step is one twenty-fourth of the points, but at least 2. For 100 points it is 4,
            // giving 25 steps of 28 ms (about 0.7 s); for 30 points it is 2, giving 15 steps.
            reveal = minOf(total, reveal + maxOf(2, total / 24))
            delay(28)
        }
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onCancel) { Icon(Icons.Default.Close, "Cancelar") }
        Spacer(Modifier.width(4.dp))
        Column {
            Text("Elige tu destino", fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text("Toca el mapa para marcar el lugar.", color = Muted)
        }
    }

    Text(
        "Dibujaremos el recorrido para ti y para el chofer.",
        color = Muted
    )

    Box(Modifier.fillMaxWidth().height(510.dp).clip(RoundedCornerShape(26.dp))) {
        // The factory runs once. update runs on each recomposition that reads selected, route or
        // reveal, and removes only markers and polylines so the tap overlay survives.
        AndroidView(
            factory = { context ->
                Configuration.getInstance().userAgentValue = "SolvoVioPasajero/1.0 (+https://solvovio.example/)"
                MapView(context).apply {
                    mapViewRef = this
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    // Starts the map immediately, because the picker is visible as soon as it is
                    // composed.
                    onResume()
                    controller.setZoom(14.8)
                    controller.setCenter(selected)
                    // Tap and long press both move the selection, which retriggers the lookup
                    // effect above.
                    overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                        @Suppress("DEPRECATION") override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                            selected = p; return true
                        }
                        @Suppress("DEPRECATION") override fun longPressHelper(p: GeoPoint): Boolean {
                            selected = p; return true
                        }
                    }))
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { map ->
                map.overlays.removeAll { it is Marker || it is Polyline }
                addRouteEndpointDots(map, GeoPoint(originLat, originLng), selected)
                addTripMarkers(map, GeoPoint(originLat, originLng), selected)
                val jsonCoords = route.optJSONArray("coordinates")
                if (jsonCoords != null && jsonCoords.length() > 0) {
                    val points = (0 until minOf(reveal, jsonCoords.length())).map { i ->
                        val c = jsonCoords.getJSONArray(i)
                        // Each coordinate pair is stored longitude first, so index 1 is the
                        // latitude.
                        GeoPoint(c.getDouble(1), c.getDouble(0))
                    }
                    // A polyline needs at least two points, so the first reveal step with a single
                    // point draws nothing.
                    if (points.size > 1) {
                        map.overlays.add(Polyline().apply {
                            setPoints(points)
                            outlinePaint.strokeWidth = 11f
                            outlinePaint.color = android.graphics.Color.rgb(22, 135, 255)
                        })
                    }
                    val allPoints = (0 until jsonCoords.length()).map { i ->
                        val c = jsonCoords.getJSONArray(i)
                        GeoPoint(c.getDouble(1), c.getDouble(0))
                    }
                    // Encuadra la ruta completa, no solo el tramo ya dibujado.
                    if (allPoints.size > 1) safeRouteViewport(map, allPoints)
                }
                map.invalidate()
            }
        )
        // The pulse scale applies to this floating card, which shows the place label and the route
        // status.
        Surface(
            Modifier.align(Alignment.BottomCenter).padding(12.dp).scale(destinationScale),
            shape = RoundedCornerShape(18.dp),
            color = Color.White.copy(alpha = .96f),
            shadowElevation = 10.dp
        ) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.LocationOn, null, tint = Blue)
                    Spacer(Modifier.width(8.dp))
                    Text(label, fontWeight = FontWeight.Bold)
                }
                if (loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 7.dp))
                } else if (route.optBoolean("ok")) {
                    // distance_m is in meters and optInt falls back to 0 when it is missing; 12345
                    // m shows as 12.3 km.
                    val km = route.optInt("distance_m") / 1000.0
                    Text(String.format(Locale.US, "%.1f km · recorrido estimado", km), color = Green, fontSize = 12.sp)
                }
            }
        }
    }

    Text("© OpenStreetMap contributors", color = Muted, fontSize = 10.sp)

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
            Text("Cancelar")
        }
        // Enabled only for a successful route with no request in flight, so a stale route cannot
        // be confirmed while a new one loads.
        Button(
            onClick = { onConfirm(SelectedPlace(label, selected.latitude, selected.longitude), route) },
            modifier = Modifier.weight(1.7f),
            enabled = route.optBoolean("ok") && !loading,
            colors = ButtonDefaults.buttonColors(containerColor = Blue)
        ) {
            Text("Confirmar destino", maxLines = 1)
        }
    }
}

/**
 * Shows the route on a map once coordinates are available, drawing the line progressively.
 */
@Composable
fun AnimatedRoutePreview(
    originLat: Double,
    originLng: Double,
    destLat: Double,
    destLng: Double,
    route: JSONObject,
    modifier: Modifier = Modifier.fillMaxWidth().height(300.dp)
) {
    // Read on each composition from the route passed in by the caller.
    val coords = route.optJSONArray("coordinates")
    // Keyed on the route text, so a new route restarts the reveal at zero.
    var reveal by remember(route.toString()) { mutableIntStateOf(0) }
    LaunchedEffect(route.toString()) {
        val total = coords?.length() ?: 0
        // The step is one twenty-eighth of the points, but at least 2, every 30 ms. For 56 points
        // that is 28 steps of 2.
        while (reveal < total) { reveal = minOf(total, reveal + maxOf(2, total / 28)); delay(30) }
    }
    // The map is hidden until coordinates exist and then fades and slides in.
    val ready = coords != null && coords.length() > 0
    AnimatedVisibility(visible = ready, enter = fadeIn() + slideInVertically(initialOffsetY = { it / 8 })) {
        // There is no tap overlay here, so update clears every overlay, draws the revealed prefix
        // and both endpoints, and frames the whole route on each pass; onRelease detaches the map.
        AndroidView(
            factory = { context ->
                Configuration.getInstance().userAgentValue = "SolvoVioPasajero/1.0 (+https://solvovio.example/)"
                MapView(context).apply { setTileSource(TileSourceFactory.MAPNIK); setMultiTouchControls(true); onResume() }
            },
            modifier = modifier.clip(RoundedCornerShape(24.dp)),
            onRelease = { it.onDetach() },
            update = { map ->
                map.overlays.clear()
                val array = coords ?: return@AndroidView
                val points = (0 until array.length()).map { i -> val c = array.getJSONArray(i); GeoPoint(c.getDouble(1), c.getDouble(0)) }
                val visible = points.take(reveal)
                if (visible.size > 1) map.overlays.add(Polyline().apply { setPoints(visible); outlinePaint.strokeWidth = 10f; outlinePaint.color = android.graphics.Color.rgb(22, 135, 255) })
                addRouteEndpointDots(map, GeoPoint(originLat, originLng), GeoPoint(destLat, destLng))
                addTripMarkers(map, GeoPoint(originLat, originLng), GeoPoint(destLat, destLng))
                if (points.size > 1) safeRouteViewport(map, points)
                map.invalidate()
            }
        )
    }
}
