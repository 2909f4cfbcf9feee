/*
 * Passes each float it receives, unchanged, to the view model's ducking setting.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal class DuckingSetter(private val model: CastViewModel) : (Float) -> Unit {
    override fun invoke(f: Float) {
        model.setDucking(f)
    }
}
