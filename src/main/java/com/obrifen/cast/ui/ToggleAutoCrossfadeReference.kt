/*
 * Keeps no flag here; each invoke makes exactly one toggleAutoCrossfade call.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

// Otomatik crossfade anahtarini degistirir.
internal class ToggleAutoCrossfadeReference(
    private val model: CastViewModel,
) : () -> Unit {
    override fun invoke() {
        model.toggleAutoCrossfade()
    }
}
