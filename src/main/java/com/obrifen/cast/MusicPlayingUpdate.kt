/*
 * Sets the UI state's musicPlaying flag to the latest value collected from the service.
 */
package com.obrifen.cast

import kotlinx.coroutines.flow.update

internal suspend fun CastViewModel.musicPlayingUpdate(isPlaying: Boolean) {
    _ui.update { it.copy(musicPlaying = isPlaying) }
}
