/*
 * Draws one passenger menu row as a composable object. It shows a rounded icon tile, a title and
 * subtitle column, and a trailing marker, and the selected flag picks the colors of each.
 * Selection and entry are fixed when the object is built, so a different selection state needs a
 * new instance.
 */
package com.solvovio.pasajero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PremiumPassengerMenuItemContent(private val selected: Boolean, private val item: PassengerMenuEntry) : @Composable () -> Unit{
@Composable

override fun invoke() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping comes before the background, so the gradient fills only the 14dp rounded shape.
        // Selected tiles get a dark-to-Blue gradient and unselected ones a near-white gradient,
        // and the icon tint flips to match.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.linearGradient(
                        if (selected) listOf(
                            Color(0xFF0B65C2),
                            Blue
                        ) else listOf(Color.White, Color(0xFFF0F4F9))
                    )
                ), contentAlignment = Alignment.Center
        ) {
            // A null content description leaves the icon without a spoken label of its own.
            Icon(
                item.icon,
                null,
                tint = if (selected) Color.White else Color(0xFF54657A)
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the tile, spacer and trailing
        // icon, which pushes the marker to the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                color = if (selected) Blue else Ink,
                fontWeight = FontWeight.Bold
            )
            Text(
                item.subtitle,
                color = Muted,
                fontSize = 11.sp
            )
        }
        // Selected entries show a small dot, the others a chevron
        if (selected) Icon(
            Icons.Default.Circle,
            null,
            modifier = Modifier.size(8.dp),
            tint = Blue
        ) else Icon(
            Icons.Default.ChevronRight,
            null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF9AA8B9)
        )
    }
}
}
