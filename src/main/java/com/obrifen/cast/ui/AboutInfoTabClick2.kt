/*
 * Click handler that writes 2 into the shared info-tab index state.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class AboutInfoTabClick2(private val infoTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        infoTab.intValue = 2
    }
}
