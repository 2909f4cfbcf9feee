/*
 * Fills a Row with an icon, an 8 dp gap and a label, placed left to right in that order.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrifen.cast.ui.theme.ircAccent
import com.obrifen.cast.ui.theme.ircText

@Composable
internal fun RowScope.WhatsAppReceiptRow() {
    // The null description leaves the icon decorative, so the label that follows carries the
    // meaning for screen readers.
    Icon(Icons.Default.OpenInNew, contentDescription = null, tint = ircAccent)
    // The RowScope receiver puts these children side by side, so this Spacer widens the horizontal
    // gap between icon and label.
    Spacer(Modifier.width(8.dp))
    Text("WhatsApp dekont", color = ircText)
}
