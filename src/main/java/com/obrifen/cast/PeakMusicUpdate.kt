/*
 * Atomically replaces peakMusic in the UI state and leaves the other fields unchanged.
 */
package com.obrifen.cast

import kotlinx.coroutines.flow.update

internal suspend fun CastViewModel.peakMusicUpdate(peak: Float) {
    _ui.update { it.copy(peakMusic = peak) }
}
