/*
 * Composable navigation label for the account item, with text chosen from session and plan state.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.Composable
import com.obrifen.cast.data.CastUiState

internal class NavAccount(
    private val state: CastUiState,
    private val navNarrow: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // First match wins: a blank session shows "Paket" even when isPro is true.
        NavLbl(
            navNarrow,
            if (state.mp3Session.isBlank()) {
                "Paket"
            } else if (state.isPro) {
                "MP3"
            } else if (state.mp3Active) {
                "Lite"
            } else {
                "Hesap"
            },
        )
    }
}
