package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastUiState

// MP3 paket satin alma baslatmayi state'e bakarak actions'a delege eder.
internal class Mp3PurchaseStartAction(
    private val actions: CastViewModel,
    private val state: CastUiState,
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only plan slug falls back to "cast-mp3".
        actions.mp3StartPurchase(
            state.mp3PlanSlug.ifBlank { "cast-mp3" },
        )
    }
}
