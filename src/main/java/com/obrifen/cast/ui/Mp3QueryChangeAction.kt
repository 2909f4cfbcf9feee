package com.obrifen.cast.ui

import androidx.compose.runtime.MutableState
import com.obrifen.cast.CastViewModel

// MP3 arama sorgusunu local state'e yazar; bos sorguda aramayi temizler.
internal class Mp3QueryChangeAction(
    private val actions: CastViewModel,
    private val queryState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored first so the field shows what was typed. A blank value also clears earlier
        // results, and other edits start no search.
        queryState.value = value
        if (value.isBlank()) {
            actions.clearSongSearch()
        }
    }
}
