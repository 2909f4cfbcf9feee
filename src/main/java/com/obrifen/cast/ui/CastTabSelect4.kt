/*
 * Click handler that writes 4 into the shared tab index state.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class CastTabSelect4(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() {
        tab.intValue = 4
    }
}
