package com.obrifen.cast

import kotlinx.coroutines.flow.update

internal suspend fun CastViewModel.trackUpdate(title: String) {
    // Only currentTrack changes; update retries so concurrent field changes are kept.
    _ui.update { it.copy(currentTrack = title) }
}
