/*
 * Click handler that writes 2 into the shared tab index state.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class CastTabSelect2(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() {
        tab.intValue = 2
    }
}
