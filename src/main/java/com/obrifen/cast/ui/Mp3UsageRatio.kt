package com.obrifen.cast.ui

import com.obrifen.cast.data.CastUiState

// MP3 kullanim oranini state'e bakarak hesaplar.
internal class Mp3UsageRatio(
    private val state: CastUiState,
) : () -> Float {
    override fun invoke(): Float {
        // A limit of 0 or less counts as 1: 3 used of 10 gives 0.3, of 0 gives 3.0.
        return state.mp3Today.toFloat() / state.mp3Limit.coerceAtLeast(1).toFloat()
    }
}
