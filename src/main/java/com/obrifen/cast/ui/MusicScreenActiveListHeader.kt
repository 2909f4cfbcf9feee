/*
 * Renders a bold header row in a lazy list that names the active list and shows a track count in
 * parentheses.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.ui.theme.IrcOk

internal class MusicScreenActiveListHeader(
    private val activeList: MusicLiteList,
    private val listTracks: List<MusicTrack>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The count is taken from listTracks.size, not from activeList itself, so it always
        // matches the track list the caller passed in.
        Text(
            "▶ ${activeList.name} (${listTracks.size}) — bunlar calar",
            color = IrcOk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
