/*
 * Builds lazy-list item keys from the track uri with an L- prefix, ignoring the index.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.data.MusicTrack

internal object MusicScreenTrackKey : (Int, MusicTrack) -> Any {
    override fun invoke(index: Int, t: MusicTrack): String = "L-${t.uri}"
}
