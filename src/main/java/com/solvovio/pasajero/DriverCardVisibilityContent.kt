/*
 * Builds the expanded part of the driver card from a driver JSONObject: two heading texts, a photo
 * gallery, a plate row and a hint to collapse the card. DriverCardVisibilityContent returns a
 * lambda that runs in AnimatedVisibilityScope and reads the driver's fields with optString. It
 * passes them to DriverIdentityGallery, which splits the row between two DriverPhoto cells. Each
 * DriverPhoto downloads its picture through the shared photoClient on the IO dispatcher, keyed on
 * its URL, and shows a gray "Sin foto" box until a bitmap decodes.
 */
package com.solvovio.pasajero

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Expanded part of the driver card, shown inside AnimatedVisibility.
internal fun DriverCardVisibilityContent(
  driver: JSONObject
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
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
      // optString returns an empty string for a missing key, so an absent photo reaches
      // DriverPhoto as a blank URL and keeps the placeholder.
      val selfie = driver.optString("selfie_url")
      val foto = driver.optString("foto_vehiculo_url")
      // The name captions the selfie and the plate captions the vehicle photo; a missing name
      // falls back to "Chofer".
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
        Text(text = driver.optString("matricula"), fontWeight = FontWeight.Bold)
      }
      Text(
        text = "Toca nuevamente la tarjeta para contraerla.",
        color = Muted,
        fontSize = 11.sp
      )
    }
}

/**
 * A single client at file level, so every DriverPhoto download goes through the same instance and
 * its connection pool.
 */
private val photoClient = OkHttpClient()

/**
 * The driver's selfie and vehicle photo side by side, captioned with the name and the plate.
 */
@Composable
internal fun DriverIdentityGallery(selfieUrl: String, vehiclePhotoUrl: String, name: String, plate: String) {
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    // Both cells weigh 1f, so each gets half of the row's width left after the 10dp gap.
    DriverPhoto(selfieUrl, name, Modifier.weight(1f))
    DriverPhoto(vehiclePhotoUrl, plate, Modifier.weight(1f))
  }
}

// Loads the picture off the main thread; a blank or failing URL keeps the "Sin foto" placeholder.
@Composable
private fun DriverPhoto(url: String, caption: String, modifier: Modifier) {
  // Keyed on url, so a new URL resets the state to null and shows the placeholder until the new
  // picture decodes.
  var photo by remember(url) { mutableStateOf<Bitmap?>(null) }
  LaunchedEffect(url) {
    if (url.isBlank()) return@LaunchedEffect
    photo = withContext(Dispatchers.IO) {
      // runCatching turns a malformed URL, which makes Request.Builder().url throw, or a network
      // error into null instead of a crash.
      runCatching {
        photoClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
          val bytes = if (response.isSuccessful) response.body?.bytes() else null
          // decodeByteArray returns null for bytes that are not a decodable image, so those also
          // leave the placeholder.
          bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
      }.getOrNull()
    }
  }
  Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    val shape = RoundedCornerShape(16.dp)
    // Copying the delegated state into a local value lets the null check smart-cast it.
    val loaded = photo
    if (loaded != null) {
      Image(
        bitmap = loaded.asImageBitmap(),
        contentDescription = caption,
        modifier = Modifier.fillMaxWidth().height(110.dp).clip(shape),
        contentScale = ContentScale.Crop
      )
    } else {
      // Same height, width and clip shape as the image, so the layout does not jump when the photo
      // arrives.
      Box(
        modifier = Modifier.fillMaxWidth().height(110.dp).clip(shape).background(Color(0xFFE6EBF2)),
        contentAlignment = Alignment.Center
      ) { Text(text = "Sin foto", color = Muted, fontSize = 12.sp) }
    }
    Text(text = caption, color = Ink, fontWeight = FontWeight.Bold, fontSize = 12.sp)
  }
}
