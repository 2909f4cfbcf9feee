/*
 * Click handler that forwards to the view model's mp3MarkPaid action.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal class AuthMarkPaid(private val actions: CastViewModel) : () -> Unit {
    override fun invoke() {
        actions.mp3MarkPaid()
    }
}
