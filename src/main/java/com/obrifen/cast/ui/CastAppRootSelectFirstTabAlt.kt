/*
 * Resets the shared tab index to 0 each time this callback runs.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

private class CastAppRootSelectFirstTabAlt(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() {
        tab.intValue = 0
    }
}
