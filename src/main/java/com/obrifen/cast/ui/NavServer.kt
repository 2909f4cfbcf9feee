/*
 * Composable navigation label that renders "Sunucu" through NavLbl, passing the narrow flag.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.Composable

internal class NavServer(private val navNarrow: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NavLbl(navNarrow, "Sunucu")
    }
}
