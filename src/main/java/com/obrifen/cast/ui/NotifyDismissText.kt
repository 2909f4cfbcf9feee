/*
 * Shows one fixed Turkish Text label and can only be called within a Row's scope.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NotifyDismissText() {
    Text("Odedim — bildir")
}
