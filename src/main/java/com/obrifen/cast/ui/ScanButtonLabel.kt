/*
 * Shows the one-line Tara scan label at 12 sp when compact and 14 sp otherwise, with no explicit
 * color.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ScanButtonLabel(scale: UiScale) {
    Text(
        "Tara",
        fontSize = if (scale.compact) 12.sp else 14.sp,
        maxLines = 1,
    )
}
