/*
 * Starts a music library rescan with the flag set to true, then shows a short toast.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast

import com.obrifen.cast.CastViewModel

internal fun refreshLibraryAction(
    actions: CastViewModel,
    ctx: Context,
) {
    actions.refreshMusicLibrary(true)
    Toast.makeText(ctx, "Kutuphane tarandi", Toast.LENGTH_SHORT).show()
}
