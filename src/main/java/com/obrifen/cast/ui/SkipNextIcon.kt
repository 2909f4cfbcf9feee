/*
 * Draws the SkipNext icon in the theme's ircText color. It has no RowScope receiver, so any layout
 * can call it, and the null description marks it as decorative.
 */
package com.obrifen.cast.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obrifen.cast.ui.theme.ircText

@Composable
internal fun SkipNextIcon() {
    Icon(Icons.Default.SkipNext, contentDescription = null, tint = ircText)
}
