/*
 * Flips the caller-owned jingleOpen flag every time it is invoked.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableState

internal class ToggleJingleAction(private val jingleOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        jingleOpen.value = !jingleOpen.value
    }
}
