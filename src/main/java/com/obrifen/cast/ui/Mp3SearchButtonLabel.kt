/*
 * Picks the search button's text from the state passed in at construction.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrifen.cast.data.CastUiState

// Arama butonu etiketi; islem surerken durumu gosterir.
internal class Mp3SearchButtonLabel(
    private val state: CastUiState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The label reads Araniyor... while mp3Busy is true, and Ara otherwise.
        Text(if (state.mp3Busy) "Araniyor..." else "Ara")
    }
}
