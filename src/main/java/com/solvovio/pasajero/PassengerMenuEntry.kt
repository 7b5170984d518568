package com.solvovio.pasajero

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entrada del menú del pasajero.
 */
internal data class PassengerMenuEntry(
    val title: String,
    val subtitle: String,
    val route: String,
    val icon: ImageVector
)
