package com.solvovio.pasajero

/**
 * A data class, so places with the same label and coordinates are equal.
 */
data class SelectedPlace(val label: String, val lat: Double, val lng: Double)
