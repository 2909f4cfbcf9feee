/*
 * Writes 0 into the liveTab state when invoked, which selects its first tab.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class LiveConsoleSelectTab0(private val liveTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        liveTab.intValue = 0
    }
}
