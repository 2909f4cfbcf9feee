/*
 * Hands each track value from the service to trackUpdate and suspends until collection ends.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CastViewModel.collectTrack(svc: CastService) {
    svc.track.collectLatest { trackUpdate(it) }
}
