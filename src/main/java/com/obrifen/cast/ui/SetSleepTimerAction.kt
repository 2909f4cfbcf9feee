package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

// Secilen dakika ile uyku zamanlayicisini kurar.
internal class SetSleepTimerAction(
    private val actions: CastViewModel,
    private val minutes: Int,
) : () -> Unit {
    /**
     * The minute count is fixed when the action is built, one per option.
     */
    override fun invoke() {
        actions.setSleepTimer(minutes)
    }
}
