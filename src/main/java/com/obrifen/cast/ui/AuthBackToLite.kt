/*
 * Click handler that calls returnToLite on the view model, then the supplied onBackToLite
 * callback.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal class AuthBackToLite(
    private val actions: CastViewModel,
    private val onBackToLite: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        actions.returnToLite()
        onBackToLite()
    }
}
