/*
 * Passes each float it receives, unchanged, to the view model's microphone gain setting.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal class MicGainSetter(private val model: CastViewModel) : (Float) -> Unit {
    override fun invoke(f: Float) {
        model.setMicGain(f)
    }
}
