/*
 * Shows a small B label in the second accent color at 12 sp.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obrifen.cast.ui.theme.ircAccent2

@Composable
internal fun RowScope.BLabelContent(onB: Boolean) {
    // When onB is true, a play-triangle glyph follows the letter; otherwise the label is just B.
    Text(
        text = if (onB) "B \u25B6" else "B",
        color = ircAccent2,
        fontSize = 12.sp,
    )
}
