/*
 * Shows one fixed label in the theme's ircText color, and its RowScope receiver restricts it to
 * Row content.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrifen.cast.ui.theme.ircText

@Composable
internal fun RowScope.WhatsAppSupportText() {
    Text("WhatsApp destek", color = ircText)
}
