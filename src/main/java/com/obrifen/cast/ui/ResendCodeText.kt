/*
 * Shows one fixed label in the theme's ircMuted color and can only be called from Row content.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrifen.cast.ui.theme.ircMuted

@Composable
internal fun RowScope.ResendCodeText() {
    Text("Kodu tekrar gonder", color = ircMuted)
}
