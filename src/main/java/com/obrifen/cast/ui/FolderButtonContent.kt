/*
 * Fills a row with a folder icon and a one-line Klasor label, both tinted with the theme text
 * color. The icon is 16 dp and sits 2 dp from the label.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrifen.cast.ui.theme.ircText

@Composable
internal fun RowScope.FolderButtonContent(scale: UiScale) {
    // The icon has no content description, so the text beside it is the only label the button
    // carries.
    Icon(
        Icons.Filled.FolderOpen,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = ircText,
    )
    Spacer(Modifier.width(2.dp))
    // The label drops from 14 sp to 12 sp when the scale is compact.
    Text(
        "Klasor",
        color = ircText,
        fontSize = if (scale.compact) 12.sp else 14.sp,
        maxLines = 1,
    )
}
