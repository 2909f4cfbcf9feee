package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

// Bass boost slider degerini view model'e iletir.
internal class SetBassBoostReference(
    private val model: CastViewModel,
) : (Float) -> Unit {
    /**
     * Passes each slider value on unchanged; any range limit is left to setBassBoost.
     */
    override fun invoke(value: Float) {
        model.setBassBoost(value)
    }
}
