/*
 * Copies each musicPlaying value from the service into UI state through musicPlayingUpdate.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CastViewModel.collectMusicPlaying(svc: CastService) {
    svc.musicPlaying.collectLatest { musicPlayingUpdate(it) }
}
