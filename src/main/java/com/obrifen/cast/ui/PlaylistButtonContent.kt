/*
 * Fills a row with a playlist-add icon and a bold Liste label in the accent color. It uses the
 * same layout as the folder button: a 16 dp icon, a 2 dp gap, and a one-line label at 14 sp, or 12
 * sp when compact.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrifen.cast.ui.theme.ircAccent

@Composable
internal fun RowScope.PlaylistButtonContent(scale: UiScale) {
    // The icon has no content description, which leaves the label as the button's only text.
    Icon(
        Icons.Filled.PlaylistAdd,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = ircAccent,
    )
    Spacer(Modifier.width(2.dp))
    Text(
        "Liste",
        color = ircAccent,
        fontSize = if (scale.compact) 12.sp else 14.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
