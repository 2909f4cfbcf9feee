/*
 * Writes 2 into the liveTab state when invoked, which selects its third tab.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class LiveConsoleSelectTab2(private val liveTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        liveTab.intValue = 2
    }
}
