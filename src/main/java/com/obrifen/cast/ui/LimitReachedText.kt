/*
 * Shows one fixed label in the theme's ircAccent color and, through its RowScope receiver, can
 * only be called from Row content.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrifen.cast.ui.theme.ircAccent

@Composable
internal fun RowScope.LimitReachedText() {
    Text("Limit doldu — Paket / MP3 indirme", color = ircAccent)
}
