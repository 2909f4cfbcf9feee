/*
 * Callback that removes the track from the active list by uri through the view model, then shows a
 * short toast on ctx.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicTrack

internal class RemoveTrackAction(
    private val actions: CastViewModel,
    private val track: MusicTrack,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        actions.removeTrackFromActiveList(track.uri)
        Toast.makeText(ctx, "Taramaya geri dondu", Toast.LENGTH_SHORT).show()
    }
}
