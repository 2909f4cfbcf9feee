/*
 * Adapts the view model's triggerSfx into a plain no-argument callback for UI elements.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.audio.SfxKind

/** SfxKind.NEWS_STING efektini tetikler. */
internal class PlayNewsStingSfxAction(
    private val actions: CastViewModel,
) : () -> Unit {
    /**
     * Each call requests the effect once, and this class keeps no state.
     */
    override fun invoke() {
        actions.triggerSfx(SfxKind.NEWS_STING)
    }
}
