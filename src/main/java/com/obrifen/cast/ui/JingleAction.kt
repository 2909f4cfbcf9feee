/*
 * Plays the jingle at the given index and ignores negative indices.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel

internal fun jingleAction(
    index: Int,
    actions: CastViewModel,
) {
    if (index >= 0) actions.playJingle(index)
}
