/*
 * Starts a YouTube search with the query held in a shared MutableState.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableState
import com.obrifen.cast.CastViewModel

// Girilen sorgu ile YouTube aramasi baslatir.
internal class Mp3YoutubeSearchAction(
    private val actions: CastViewModel,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // queryState is read at click time, so the search uses the latest typed text.
        actions.youtubeSearch(queryState.value)
    }
}
