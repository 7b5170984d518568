package com.solvovio.pasajero

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Scales the drawable to 44 dp wide and keeps its aspect ratio. Returns null if the resource
 * cannot be loaded.
 */
private fun generatedMarkerDrawable(map: MapView, @DrawableRes drawableId: Int): Drawable? {
    val src = ContextCompat.getDrawable(map.context, drawableId) ?: return null
    val density = map.context.resources.displayMetrics.density
    val widthPx = (44 * density).toInt()
    // For example, at density 2.0 the width is 88 px, and a 100×150 source gives 132 px high.
    val heightPx = (widthPx * (src.intrinsicHeight.toFloat() / src.intrinsicWidth.coerceAtLeast(1))).toInt()
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    src.setBounds(0, 0, widthPx, heightPx)
    src.draw(canvas)
    return BitmapDrawable(map.context.resources, bitmap)
}

fun addTripMarkers(map: MapView, origin: GeoPoint, destination: GeoPoint) {
    map.overlays.add(Marker(map).apply {
        position = origin
        // A bottom anchor puts the pin's tip on the coordinate.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        title = "Inicio"
        subDescription = "Ubicación de recogida"
        icon = generatedMarkerDrawable(map, R.drawable.marker_inicio)
    })
    map.overlays.add(Marker(map).apply {
        position = destination
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        title = "Fin"
        subDescription = "Destino"
        icon = generatedMarkerDrawable(map, R.drawable.marker_fin)
    })
}

/**
 * Puntos en inicio y fin del trazado. El toque se consume para que no
 * abran infowindow.
 */
fun addRouteEndpointDots(map: MapView, start: GeoPoint, end: GeoPoint) {
    val d = map.context.resources.displayMetrics.density
    // 10 dp, but never under 10 px. At density 0.75 that would be 7 px, so 10 is used.
    val sz = (10 * d).toInt().coerceAtLeast(10)
    fun dot(p: GeoPoint) {
        map.overlays.add(Marker(map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            icon = run {
                val b = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.rgb(0x16, 0x87, 0xFF)
                }
                // The radius is 0.38 of the size, leaving room for anti-aliased edges. With sz 30
                // the radius is 11.4.
                c.drawCircle(sz / 2f, sz / 2f, sz * 0.38f, paint)
                BitmapDrawable(map.context.resources, b)
            }
            // Returning true consumes the tap, so no info window opens.
            setOnMarkerClickListener { _, _ -> true }
        })
    }
    dot(start)
    dot(end)
}
