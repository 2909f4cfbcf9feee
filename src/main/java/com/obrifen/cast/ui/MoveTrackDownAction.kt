/*
 * No-argument callback that asks the view model to shift this track by +1 in the active list,
 * matched by uri.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicTrack

internal class MoveTrackDownAction(
    private val actions: CastViewModel,
    private val track: MusicTrack
) : () -> Unit {
    override fun invoke() {
        actions.moveTrackInActiveList(track.uri, 1)
    }
}
