/*
 * Draws a row of three buttons that share the row width equally: a filled scan button and two
 * outlined buttons for folder picking and list creation. Each click delegates to a top-level
 * helper, passing the view model and context, or the folder picker launcher held by the class.
 * Height comes from the UiScale, so every button follows the same scaled size.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.ui.theme.ircAccent

/** İçerik: üç eşit genişlikte butondan oluşan satır. */
internal class MusicScreenItemContent(
    private val scale: UiScale,
    private val actions: CastViewModel,
    private val context: Context,
    private val treePicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Three weight(1f) children split the width left after two 6dp gaps: on a 300dp row each
        // button is (300 - 12) / 3 = 96dp wide.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Accent fill with black content applies to the scan button only; the outlined buttons
            // keep default colors.
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = ircAccent, contentColor = Color.Black
            )
            val buttonShape = RoundedCornerShape(14.dp)

            Button(
                onClick = { refreshLibraryAction(actions, context) },
                modifier = Modifier.weight(1f).height(scale.btnH),
                shape = buttonShape,
                colors = buttonColors,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) { ScanButtonLabel(scale) }

            // Outlined buttons use 4dp side padding against the scan button's 6dp, leaving
            // slightly more room for their content.
            OutlinedButton(
                onClick = { pickFolderAction(treePicker) },
                modifier = Modifier.weight(1f).height(scale.btnH),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
            ) { FolderButtonContent(scale) }

            OutlinedButton(
                onClick = { createListAction(actions, context) },
                modifier = Modifier.weight(1f).height(scale.btnH),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
            ) { PlaylistButtonContent(scale) }
        }
    }
}
