/*
 * No-argument callback that hands its captured track to the view model's playQueueTrack when
 * invoked.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicTrack

internal class PlayTrackAction(
    private val actions: CastViewModel,
    private val track: MusicTrack
) : () -> Unit {
    override fun invoke() {
        actions.playQueueTrack(track)
    }
}
