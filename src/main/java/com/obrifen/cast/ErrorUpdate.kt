package com.obrifen.cast

import kotlinx.coroutines.flow.update

/** Puts an error from CastService into the UI state; a null message is ignored. */
internal suspend fun CastViewModel.errorUpdate(msg: String?) {
    // A null never clears an earlier error; the last message stays in state.
    if (msg != null) {
        _ui.update { it.copy(error = msg) }
    }
}
