/*
 * Draws the filled MusicNote icon as decoration, with a null description and the default
 * content-color tint.
 */
package com.obrifen.cast.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MusicNoteIcon() {
    Icon(Icons.Default.MusicNote, contentDescription = null)
}
