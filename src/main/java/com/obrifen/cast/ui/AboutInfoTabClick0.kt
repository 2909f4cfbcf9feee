/*
 * Click handler that writes 0 into the shared info-tab index state.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.MutableIntState

internal class AboutInfoTabClick0(private val infoTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        infoTab.intValue = 0
    }
}
