/*
 * Draws a small muted clear icon whose click runs DeleteListClick for this list, so the icon and
 * the handler share the same view model, list and context.
 */
package com.obrifen.cast.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.ui.theme.ircMuted

/** Satır sil ikonu; şarkılar taramaya döner. */
internal class DeleteListIcon(
    private val actions: CastViewModel,
    private val list: MusicLiteList,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // The 16dp size is the whole tap target, since clickable sits on the icon itself with no
        // padding around it.
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Sil",
            modifier = Modifier
                .size(16.dp)
                .clickable(onClick = DeleteListClick(actions, list, context)),
            tint = ircMuted
        )
    }
}
