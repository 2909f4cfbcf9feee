/*
 * Writes 1 into the liveTab state when invoked, which selects its second tab.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class LiveConsoleSelectTab1(private val liveTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        liveTab.intValue = 1
    }
}
