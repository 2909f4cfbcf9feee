/*
 * Writes the scan pool status as a muted heading followed by either a searching message or three
 * counts. A green extra-folder line is added only when a folder label is set.
 */
package com.obrifen.cast.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.ui.theme.ircMuted
import com.obrifen.cast.ui.theme.ircOk
import com.obrifen.cast.ui.theme.ircText

@Composable
internal fun PoolStatus(
    state: CastUiState,
    scanPool: List<MusicTrack>,
    assignedUris: Set<String>,
) {
    Text("Tarama havuzu", color = ircMuted, fontSize = 11.sp)
    // Three separate sources feed this line: a scanPool of 7, an assignedUris set of 3 and 10
    // tracks read as "7 listesiz · 3 listede · 10 toplam".
    Text(
        if (state.tracks.isEmpty())
            "Muzik araniyor\u2026 izin verildiyse Indirilenler/Muzik eklenir"
        else
            "${scanPool.size} listesiz · ${assignedUris.size} listede · ${state.tracks.size} toplam",
        color = ircText,
        fontWeight = FontWeight.SemiBold,
    )
    if (state.musicFolderLabel.isNotBlank()) {
        Text(
            "Ek klasor: ${state.musicFolderLabel}",
            color = ircOk,
            fontSize = 12.sp,
        )
    }
}
