/*
 * Renders the body of an access-gate card that tells the user either that their account is blocked
 * or that the service is under maintenance, with one boolean choosing every colour, icon and text
 * variant. The caller supplies the title, message and retry callback, and a blank message falls
 * back to a built-in text for the current case. The private icon helper takes the same flag, so
 * the badge background and icon tint always switch together.
 */
package com.solvovio.pasajero

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this can only be called inside a Column; its own content sits in
 * a nested Column with 26 dp padding and 14 dp gaps between items.
 */
@Composable
internal fun ColumnScope.PlatformAccessGateCardContent(
    blocked: Boolean,
    title: String,
    message: String,
    onRetry: () -> Unit
) {
            Column(
                modifier = Modifier.padding(26.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Circular 70 dp badge whose background switches on blocked, as the icon inside
                // does, so a colour change for one case should be mirrored in
                // PlatformAccessGateIcon.
                Surface(
                    modifier = Modifier.size(70.dp),
                    shape = CircleShape,
                    color = if (blocked) Color(0xFFFFE9E6) else Color(0xFFFFF3D6)
                ) { PlatformAccessGateIcon(blocked) }
                Text(
                    title,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    message.ifBlank {
                        if (blocked) "Tu cuenta no puede utilizar SolvoVio en este momento."
                        else "Estamos realizando mejoras. Vuelve a intentarlo en unos minutos."
                    },
                    color = Muted,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
                // The extra notice about ending the current session appears only when blocked; the
                // maintenance case shows just the badge, title, message and button.
                if (blocked) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFF4F2)
                    ) {
                        Text(
                            "Se cerrará tu sesión actual en esta app para que no puedas seguir operando hasta que el acceso sea rehabilitado.",
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            color = Muted,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // The button calls onRetry in both cases, and its label is fixed rather than
                // following blocked.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(18.dp)
                ) { Text("Verificando acceso", fontWeight = FontWeight.Black) }
            }
}

/**
 * Badge icon: a wrench for maintenance, a stop sign for a blocked account, in the badge's tones.
 */
@Composable
private fun PlatformAccessGateIcon(blocked: Boolean) {
    // Box centres the 34 dp icon inside the 70 dp badge Surface.
    Box(contentAlignment = Alignment.Center) {
        Icon(
            if (blocked) Icons.Default.Block else Icons.Default.Build,
            contentDescription = if (blocked) "Acceso bloqueado" else "Mantenimiento",
            modifier = Modifier.size(34.dp),
            tint = if (blocked) Color(0xFFD93A2B) else Color(0xFFE08A00)
        )
    }
}
