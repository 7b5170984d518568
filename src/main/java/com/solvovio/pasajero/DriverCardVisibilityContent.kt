package com.solvovio.pasajero

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Expanded part of the driver card, shown inside AnimatedVisibility.
internal fun DriverCardVisibilityContent(
  driver: JSONObject
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // The spacer and divider set the expanded section apart from the card content above it.
      Spacer(modifier = Modifier.height(12.dp))
      HorizontalDivider()
      Text(
        text = "Conoce al chofer antes de solicitar",
        color = Ink,
        fontWeight = FontWeight.Black,
        fontSize = 15.sp
      )
      Text(
        text = "Revisa la selfie y el vehículo para evitar confusiones al momento de la recogida.",
        color = Muted,
        fontSize = 12.sp
      )
      // A missing key gives an empty string, not null, so the gallery receives "" for an absent
      // photo URL.
      val selfie = driver.optString("selfie_url")
      val foto = driver.optString("foto_vehiculo_url")
      // The name falls back to "Chofer" when the key is absent; a missing plate is passed as an
      // empty string.
      DriverIdentityGallery(
          selfie,
          foto,
          driver.optString("nombre", "Chofer"),
          driver.optString("matricula")
      )
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text(text = "Triciclo / matrícula", color = Muted)
        // With no matricula the value is blank but the label still shows.
        Text(text = driver.optString("matricula"), fontWeight = FontWeight.Bold)
      }
      Text(
        text = "Toca nuevamente la tarjeta para contraerla.",
        color = Muted,
        fontSize = 11.sp
      )
    }
}
