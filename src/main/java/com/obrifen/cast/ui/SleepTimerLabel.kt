/*
 * Draws one sleep timer option's label at 11sp, with the text taken from its minutes value. The
 * state decides whether the option is highlighted.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcText

// Sleep timer secenegi etiketi; secili secenek vurgu rengiyle gosterilir.
internal class SleepTimerLabel(
    private val minutes: Int,
    private val state: CastUiState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // 0 shows Kapali, and 15 shows 15dk. IrcAccent is used only when state.sleepMinutes equals
        // this option's minutes, so the 0 option is highlighted when sleepMinutes is 0.
        Text(
            text = if (minutes == 0) "Kapali" else "${minutes}dk",
            color = if (state.sleepMinutes == minutes) IrcAccent else IrcText,
            fontSize = 11.sp,
        )
    }
}
