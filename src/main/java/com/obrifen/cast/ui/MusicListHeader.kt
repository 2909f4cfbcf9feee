/*
 * Draws the song library header inside a lazy list item: a black-weight title plus one hint line.
 * The hint's wording and color depend on whether a list is active, and font sizes come from
 * UiScale.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcMuted
import com.obrifen.cast.ui.theme.IrcOk

// Sarki kutuphanesi basligi ve aktif listeye gore aciklama satiri.
internal class MusicListHeader(
    private val scale: UiScale,
    private val activeList: MusicLiteList?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "Sarki kutuphanesi",
            color = IrcAccent,
            fontSize = scale.titleSp,
            fontWeight = FontWeight.Black,
        )
        // With a non-null activeList, the line shows the list's name and the tap-to-move hint in
        // IrcOk. With null, it shows the scan and create-list instructions in IrcMuted.
        Text(
            if (activeList != null) {
                "${activeList.name} calar \u00B7 taramadan dokun = listeye tasi (taramadan kaybolur)"
            } else {
                "Tara / Liste olustur. Listedeki sarkilar taramada gorunmez; listeye bas = o liste calar."
            },
            color = if (activeList != null) IrcOk else IrcMuted,
            fontSize = scale.bodySp,
        )
    }
}
