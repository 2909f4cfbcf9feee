/*
 * Holds no state of its own, and each invoke calls toggleAircheck once.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

// Aircheck anahtarini degistirir.
internal class ToggleAircheckReference(
    private val model: CastViewModel,
) : () -> Unit {
    override fun invoke() {
        model.toggleAircheck()
    }
}
