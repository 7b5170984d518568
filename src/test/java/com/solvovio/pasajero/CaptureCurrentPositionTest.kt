/*
 * Drives captureCurrentPosition against Robolectric's location shadows, with fine permission
 * granted and only the GPS provider on by default. Each test seeds a cached fix and feeds live
 * fixes, then advances the paused main looper to reach the acceptance thresholds. A fresh,
 * accurate cached fix is delivered at once, and a live fix within 20 m ends the wait. After that,
 * 40 m is accepted from 8 s and 60 m from 20 s; past that the call reports an error.
 */
package com.solvovio.pasajero

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureCurrentPositionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = shadowOf(app.getSystemService(LocationManager::class.java))
    private val looper = shadowOf(Looper.getMainLooper())
    private var location: Location? = null
    private var error: String? = null

    /**
     * All fixes share one longitude, so only latitude tells them apart; ageMs backdates the
     * wall-clock time to make a fix stale or fresh.
     */
    private fun fix(lat: Double, accuracy: Float, ageMs: Long = 0) = Location(GPS_PROVIDER).apply {
        latitude = lat
        longitude = -76.25
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMs
    }

    /**
     * Replaces the cached GPS fix, clears both outputs and starts a new capture, so each call's
     * results stand alone; passing null leaves no cached fix.
     */
    private fun capture(cached: Location? = null) {
        manager.setLastKnownLocation(GPS_PROVIDER, cached)
        location = null
        error = null
        captureCurrentPosition(app, { location = it }, { error = it })
    }

    @Before fun enableGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setProviderEnabled(GPS_PROVIDER, true)
        manager.setProviderEnabled(NETWORK_PROVIDER, false)
    }

    @Test fun needsPermissionAndAProvider() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        capture()
        assertEquals("Necesitamos permiso de ubicación para localizarte.", error)
        // Only fine location was denied, and once coarse is granted the error moves on to the
        // disabled provider, so coarse permission alone passes the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        manager.setProviderEnabled(GPS_PROVIDER, false)
        capture()
        assertEquals("Activa la ubicación del teléfono para capturar tu punto de recogida.", error)
    }

    @Test fun freshCachedFixIsDeliveredAtOnce() {
        capture(cached = fix(20.02, 12f, ageMs = 5_000))
        // No looper run is needed: a 5 s old fix at 12 m is delivered inside the call itself.
        assertEquals(20.02, location!!.latitude, 0.0)
    }

    @Test fun liveFixWithin20mEndsTheWaitButZeroZeroIsDropped() {
        capture()
        // Latitude and longitude stay 0.0 here, so this 3 m fix is dropped despite its accuracy.
        manager.simulateLocation(Location(GPS_PROVIDER).apply { accuracy = 3f; time = System.currentTimeMillis() - 1_000 })
        looper.idle()
        assertNull(location)
        // A second fix reaches the listener only once the 500 ms update interval has passed.
        manager.simulateLocation(fix(20.03, 15f).apply { elapsedRealtimeNanos = 1_000_000_000 })
        looper.idle()
        assertEquals(20.03, location!!.latitude, 0.0)
    }

    @Test fun timeoutsAccept40mAt8sAnd60mAt20sThenGiveUp() {
        capture()
        manager.simulateLocation(fix(20.04, 35f))
        // 35 m misses the 20 m bar, so nothing arrives by 7 s; at 8 s the bar widens to 40 m and
        // the fix received earlier is delivered.
        looper.idleFor(Duration.ofSeconds(7))
        assertNull(location)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(20.04, location!!.latitude, 0.0)

        capture()
        manager.simulateLocation(fix(20.05, 55f))
        // 55 m is still too coarse at 8 s but passes the 60 m bar at 20 s, that is 8 + 12 s after
        // the capture began.
        looper.idleFor(Duration.ofSeconds(8))
        assertNull(location)
        looper.idleFor(Duration.ofSeconds(12))
        assertEquals(20.05, location!!.latitude, 0.0)

        capture()
        manager.simulateLocation(fix(20.06, 80f))
        // 80 m never meets the widest bar, so at 20 s no location is given and an error message
        // ends the capture.
        looper.idleFor(Duration.ofSeconds(20))
        assertNull(location)
        assertEquals(true, error!!.startsWith("Todavía no logramos una posición"))
    }
}
