/*
 * Renders a lazy-list row of chips that choose which list is active. The first chip selects the
 * empty id, and the other chips map one-to-one to the entries of state.liteLists. The selected
 * chip is worked out from state.activeLiteListId. Each chip click goes to the view model first and
 * then shows a short toast on ctx. Each list chip also carries a close button that deletes that
 * list by id. The row reads state only as it was passed in, so a chip shows a new selection only
 * when the caller rebuilds this item with updated state.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcCard
import com.obrifen.cast.ui.theme.IrcMuted
import com.obrifen.cast.ui.theme.IrcText

/**
 * ctx is used only to show toasts after view-model calls.
 */
internal class MusicScreenListsItem(
    private val state: CastUiState,
    private val actions: CastViewModel,
    private val ctx: Context
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Listeler — tikla = o liste calar · taramadan tasi",
            color = IrcMuted,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(6.dp))
        // The horizontal scroll keeps any number of chips on one row. rememberScrollState keeps
        // the scroll offset across recompositions.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This chip counts as selected for any blank id, including whitespace-only ids, but
            // its click always sends the exact empty string.
            FilterChip(
                selected = state.activeLiteListId.isBlank(),
                onClick = {
                    actions.activateLiteList("")
                    Toast.makeText(ctx, "Tum taranan calar", Toast.LENGTH_SHORT).show()
                },
                label = { Text("Tum taranan", fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = IrcCard,
                    labelColor = IrcText,
                    selectedContainerColor = IrcAccent.copy(alpha = 0.25f),
                    selectedLabelColor = IrcAccent
                )
            )
            // The for loop has no braces, so the whole FilterChip call is the loop body. This
            // gives one chip per list, in list order. With no lists, only the first chip is shown.
            for (list in state.liteLists)
                // Selection uses exact id equality, so two lists that share an id would both show
                // as selected.
                FilterChip(
                    selected = state.activeLiteListId == list.id,
                    onClick = {
                        actions.activateLiteList(list.id)
                        Toast.makeText(ctx, "${list.name} calar", Toast.LENGTH_SHORT).show()
                    },
                    label = {
                        Text(
                            "${list.name} (${list.tracks.size})",
                            fontSize = 12.sp
                        )
                    },
                    trailingIcon = {
                        IconButton(onClick = {
                            actions.deleteLiteList(list.id)
                            Toast.makeText(ctx, "Liste silindi", Toast.LENGTH_SHORT).show()
                        }, modifier = Modifier.size(18.dp)) {
                            // The close button's click deletes the list by id and then shows a
                            // toast. The button is sized 18dp and the icon 12dp so it fits in the
                            // chip's trailing slot.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Sil",
                                tint = IrcMuted,
                                modifier = Modifier.size(12.dp)
                            )
                        }
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = IrcCard,
                        labelColor = IrcText,
                        selectedContainerColor = IrcAccent.copy(alpha = 0.28f),
                        selectedLabelColor = IrcAccent
                    )
                )
        }
    }
}
