/*
 * Wraps the pool status in a panel card. The card gets the compact flag, and the state, pool and
 * assigned set pass straight through to the status.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.Composable

import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.MusicTrack

@Composable
internal fun ScanPoolPanel(
    scale: UiScale,
    state: CastUiState,
    scanPool: List<MusicTrack>,
    assignedUris: Set<String>,
) {
    PanelCard(scale.compact) {
        PoolStatus(state, scanPool, assignedUris)
    }
}
