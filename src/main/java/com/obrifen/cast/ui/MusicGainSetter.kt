/*
 * Passes each float it receives, unchanged, to the view model's music gain setting.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal class MusicGainSetter(private val model: CastViewModel) : (Float) -> Unit {
    override fun invoke(f: Float) {
        model.setMusicGain(f)
    }
}
