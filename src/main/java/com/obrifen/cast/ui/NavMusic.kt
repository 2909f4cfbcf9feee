/*
 * Composable navigation label that renders "Muzik" through NavLbl, passing the narrow flag.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.Composable

internal class NavMusic(private val navNarrow: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NavLbl(navNarrow, "Muzik")
    }
}
