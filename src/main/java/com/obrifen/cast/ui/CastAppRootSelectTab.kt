/*
 * Writes the index it receives into the shared tab state as given, with no range check.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class CastAppRootSelectTab(private val tab: MutableIntState) : (Int) -> Unit {
    override fun invoke(i: Int) {
        tab.intValue = i
    }
}
