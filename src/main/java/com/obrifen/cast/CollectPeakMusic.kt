/*
 * Passes each peakMusic value to peakMusicUpdate, which stores it in UI state.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CastViewModel.collectPeakMusic(svc: CastService) {
    svc.peakMusic.collectLatest { peakMusicUpdate(it) }
}
