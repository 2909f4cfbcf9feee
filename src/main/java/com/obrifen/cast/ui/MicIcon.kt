/*
 * Draws the filled Mic icon; the null content description marks it as decorative, so accessibility
 * services skip it.
 */
package com.obrifen.cast.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MicIcon() {
    Icon(Icons.Default.Mic, contentDescription = null)
}
