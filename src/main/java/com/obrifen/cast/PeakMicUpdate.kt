/*
 * Replaces peakMic in the UI state and leaves the other fields unchanged.
 */
package com.obrifen.cast

import kotlinx.coroutines.flow.update

internal suspend fun CastViewModel.peakMicUpdate(peak: Float) {
    _ui.update { it.copy(peakMic = peak) }
}
