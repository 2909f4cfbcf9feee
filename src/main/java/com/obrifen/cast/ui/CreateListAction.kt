/*
 * Asks the view model to create a song list and confirms this with a short toast.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast

import com.obrifen.cast.CastViewModel

internal fun createListAction(
    actions: CastViewModel,
    ctx: Context,
) {
    val created = actions.createSongList()
    // A blank returned value counts as no list created, so no toast is shown.
    if (created.isNotBlank()) {
        Toast.makeText(ctx, "Liste hazir — taramadan sarki tasi", Toast.LENGTH_SHORT).show()
    }
}
