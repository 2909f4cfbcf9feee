/*
 * Draws the Stop icon in the theme's ircAccent color with no content description, so screen
 * readers skip it. Any layout can call it.
 */
package com.obrifen.cast.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obrifen.cast.ui.theme.ircAccent

@Composable
internal fun StopIcon() {
    Icon(Icons.Default.Stop, contentDescription = null, tint = ircAccent)
}
