package com.obrifen.cast.ui

import androidx.compose.runtime.MutableState

// Paket panosunun acik/kapali durumunu toggle eden lambda.
internal class TogglePackagesOpenAction(
    private val packagesOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reads and writes the same state, so each tap flips the panel.
        packagesOpen.value = !packagesOpen.value
    }
}
