/*
 * Search field row bound to a caller-owned MutableState; every edit writes straight into query, so
 * the caller sees it immediately.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MusicScreenSearchItem(private val query: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Field("Ara", query.value, true) { query.value = it }
    }
}
