/*
 * Composable navigation label that renders "Bilgi" through NavLbl, passing the narrow flag.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.Composable

internal class NavInfo(private val navNarrow: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NavLbl(navNarrow, "Bilgi")
    }
}
