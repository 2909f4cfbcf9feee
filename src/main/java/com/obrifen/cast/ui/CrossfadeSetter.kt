/*
 * Passes each float it receives, unchanged, to the view model's crossfade setting.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal class CrossfadeSetter(private val model: CastViewModel) : (Float) -> Unit {
    override fun invoke(f: Float) {
        model.setCrossfade(f)
    }
}
