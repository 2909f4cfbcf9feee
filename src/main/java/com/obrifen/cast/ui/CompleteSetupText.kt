/*
 * Shows one fixed Turkish label as a Text and, through its RowScope receiver, can only be called
 * inside a Row.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CompleteSetupText() {
    Text("Kurulumu tamamla")
}
