/*
 * Renders a list row title as the name followed by the count in parentheses, cut to one line;
 * "Rock" with 12 songs shows "Rock (12)".
 */
package com.obrifen.cast.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrifen.cast.data.MusicLiteList

/** Liste satırı — isim + şarkı sayısı. */
internal class ListTitleText(private val list: MusicLiteList) {
    @Composable
    operator fun invoke() {
        Text(list.name + " (" + list.count + ")", maxLines = 1)
    }
}
