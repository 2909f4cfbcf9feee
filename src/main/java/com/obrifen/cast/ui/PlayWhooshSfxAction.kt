/*
 * Adapts triggerSfx into a no-argument callback so buttons can play the effect.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.audio.SfxKind

/** SfxKind.WHOOSH efektini tetikler. */
internal class PlayWhooshSfxAction(
    private val actions: CastViewModel,
) : () -> Unit {
    override fun invoke() {
        actions.triggerSfx(SfxKind.WHOOSH)
    }
}
