package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

// Satin almayi odendi olarak isaretler.
private class Mp3MarkPaidAction(
    private val actions: CastViewModel,
) : () -> Unit {
    override fun invoke() {
        actions.mp3MarkPaid()
    }
}
