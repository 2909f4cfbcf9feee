/*
 * Sets the shared tab index back to 0 whenever this callback runs.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

private class CastAppRootSelectFirstTab(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() {
        tab.intValue = 0
    }
}
