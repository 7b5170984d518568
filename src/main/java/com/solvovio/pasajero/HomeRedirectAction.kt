/*
 * Builds a coroutine block that switches the screen state to home and shows a prompt to capture
 * the pickup location first.
 */
package com.solvovio.pasajero

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Calling this only creates the block; both states change only when a caller runs it in a
 * coroutine scope.
 */
internal fun homeRedirectAction(
    screen: MutableState<String>,
    message: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    screen.value = "home"
    message.value = "Captura primero tu ubicación de recogida"
}
