/*
 * Does the same call as PlayTrackAction: passes the captured track to playQueueTrack when invoked.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicTrack

internal class PlayTrackFromMenuAction(
    private val actions: CastViewModel,
    private val track: MusicTrack
) : () -> Unit {
    override fun invoke() {
        actions.playQueueTrack(track)
    }
}
