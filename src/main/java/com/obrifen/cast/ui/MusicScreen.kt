/*
 * Music tab, built as one LazyColumn. Its items are a header, library and folder controls, list
 * management, the scan-pool panel, a search field, then the active list's tracks and the filtered
 * scan pool. The search text filters both track lists by title or display name, ignoring case.
 * Buttons dispatch to CastViewModel through small action objects. Play and deck-B highlights
 * compare positions against the state's queue indices.
 */
package com.obrifen.cast.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.ui.theme.IrcMuted
import com.obrifen.cast.ui.theme.IrcText

/** Sekme 1: kutuphane, tarama havuzu ve sarki listeleri. */
@Composable
internal fun MusicScreen(
    state: CastUiState,
    vm: CastViewModel,
    scale: UiScale,
    treePicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    val ctx = LocalContext.current
    val query = remember { mutableStateOf("") }
    val activeList = state.liteLists.firstOrNull { it.id == state.activeLiteListId }
    // Recomputed on every recomposition from the current tracks and lists.
    val scanPool = vm.scanTracks(state.tracks, state.liteLists)
    val assigned = vm.assignedTrackUris(state.liteLists)
    val q = query.value.trim()
    // A blank trimmed query matches every track. For example, "ab" matches the title "Abba".
    fun match(t: MusicTrack) = q.isEmpty() || t.title.contains(q, true) || t.displayName.contains(q, true)
    val listTracks = activeList?.tracks.orEmpty()
    val pool = scanPool.filter(::match)
    val small = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = scale.pagePad),
        verticalArrangement = Arrangement.spacedBy(scale.gap / 2),
    ) {
        item { MusicListHeader(scale, activeList)(this) }
        item { MusicScreenItemContent(scale, vm, ctx, treePicker)(this) }
        item { with(MusicScreenListsItem(state, vm, ctx)) { Content() } }
        item { ScanPoolPanel(scale, state, scanPool, assigned) }
        item { with(MusicScreenSearchItem(query)) { Content() } }
        if (activeList != null) {
            item { with(MusicScreenActiveListHeader(activeList, listTracks)) { Content() } }
            // Rows are filtered, but i is the position in the unfiltered list, so play, deck B and
            // highlights use the real queue index. indexOf returns the first equal track, so
            // duplicate entries share that index.
            itemsIndexed(listTracks.filter(::match), key = MusicScreenTrackKey) { _, t ->
                val i = listTracks.indexOf(t)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t.title, Modifier.weight(1f), color = IrcText, fontSize = scale.bodySp, maxLines = 2)
                    TextButton(PlayTrackAction(vm, t), contentPadding = small) {
                        // Highlighted when the row's position equals state.queueIndex.
                        with(TrackPlayLabel(i == state.queueIndex)) { Content() }
                    }
                    TextButton(onClick = { vm.playDeckB(i) }, contentPadding = small) { BLabelContent(i == state.queueIndexB) }
                    TextButton(MoveTrackUpAction(vm, t), Modifier.size(36.dp), contentPadding = small) { Text("↑") }
                    TextButton(MoveTrackDownAction(vm, t), Modifier.size(36.dp), contentPadding = small) { Text("↓") }
                    TextButton(RemoveTrackAction(vm, t, ctx), contentPadding = small) { Text("Cikar", fontSize = 12.sp) }
                }
            }
        }
        item { Text("Tarama (${pool.size})", color = IrcMuted, fontSize = 11.sp) }
        // The key combines the filtered position with the uri, so repeated uris still get the
        // distinct keys LazyColumn requires.
        itemsIndexed(pool, key = { i, t -> "P-$i-${t.uri}" }) { _, t ->
            val i = scanPool.indexOf(t)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t.title, Modifier.weight(1f).clickable(onClick = PlayTrackFromMenuAction(vm, t)).padding(vertical = 6.dp),
                    color = IrcText, fontSize = scale.bodySp, maxLines = 2,
                )
                // The deck-B button appears only with no active list. In that case EffectsScreen
                // also treats the scan pool as the queue, so i matches the queue position.
                if (activeList == null) {
                    TextButton(onClick = { vm.playDeckB(i) }, contentPadding = small) {
                        BLabelContent(i == state.queueIndexB)
                    }
                }
            }
        }
    }
}
