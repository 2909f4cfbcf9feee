/*
 * Plays the JINGLE_STING sound effect through the view model each time this callback runs.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.audio.SfxKind

internal class JingleStingSfxAction(private val actions: CastViewModel) : () -> Unit {
    override fun invoke() {
        actions.triggerSfx(SfxKind.JINGLE_STING)
    }
}
