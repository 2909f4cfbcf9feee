/*
 * Clears FLAG_KEEP_SCREEN_ON from the window when Compose disposes the effect, so the screen can
 * turn off again. If the window is null, disposal does nothing.
 */
package com.obrifen.cast.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
