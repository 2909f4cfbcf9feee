/*
 * Calls the given tab-switching function with index 2 each time this callback runs.
 */
package com.obrifen.cast.ui

internal class LiveConsoleGoToTab2(private val goTab: (Int) -> Unit) : () -> Unit {
    override fun invoke() {
        goTab.invoke(2)
    }
}
