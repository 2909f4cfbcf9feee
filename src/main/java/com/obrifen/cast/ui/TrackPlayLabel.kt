/*
 * Play label for a row. When onA is true, an arrow is appended to the text. Both variants use the
 * accent color at 12sp.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obrifen.cast.ui.theme.IrcAccent

internal class TrackPlayLabel(private val onA: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (onA) "Cal ▶" else "Cal",
            color = IrcAccent,
            fontSize = 12.sp
        )
    }
}
