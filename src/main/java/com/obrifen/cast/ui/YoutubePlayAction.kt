/*
 * Binds one search hit to a click; invoke passes that hit's url and title to youtubePlay.
 */
package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastMp3Api

// Secilen arama sonucunu calar.
internal class YoutubePlayAction(
    private val actions: CastViewModel,
    private val hit: CastMp3Api.SearchHit,
) : () -> Unit {
    override fun invoke() {
        actions.youtubePlay(hit.url, hit.title)
    }
}
