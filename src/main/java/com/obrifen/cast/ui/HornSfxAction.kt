/*
 * Plays the HORN sound effect through the view model each time this callback runs.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.audio.SfxKind

internal class HornSfxAction(private val actions: CastViewModel) : () -> Unit {
    override fun invoke() {
        actions.triggerSfx(SfxKind.HORN)
    }
}
