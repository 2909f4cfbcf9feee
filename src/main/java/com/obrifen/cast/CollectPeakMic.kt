/*
 * Passes each peakMic value to peakMicUpdate, which stores it in UI state.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CastViewModel.collectPeakMic(svc: CastService) {
    svc.peakMic.collectLatest { peakMicUpdate(it) }
}
