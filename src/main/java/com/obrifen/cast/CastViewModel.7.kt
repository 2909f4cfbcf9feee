package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CastViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(CastUiState())

    fun removeTrackFromActiveList(uri: String) {
        val lid = _ui.value.activeLiteListId
        // A blank id means no list is active, so there is nothing to edit.
        if (lid.isBlank()) return
        val lists = _ui.value.liteLists.toMutableList()
        val idx = lists.indexOfFirst { it.id == lid }
        if (idx < 0) return
        val lst = lists[idx]
        val filtered = lst.tracks.filter { it.uri != uri }
        lists[idx] = lst.copy(tracks = filtered)
        _ui.update { it.copy(liteLists = lists, statusMessage = "Taramaya geri dondu") }
        syncQueueFromState()
        // Saves the snapshot and id taken at call time, not whatever the state holds when the
        // coroutine runs.
        viewModelScope.launch { persistLiteState(lists, lid) }
    }

    fun moveTrackInActiveList(uri: String, delta: Int): Boolean {
        val lid = _ui.value.activeLiteListId
        if (lid.isBlank() || delta == 0) return false
        val lists = _ui.value.liteLists.toMutableList()
        val idx = lists.indexOfFirst { it.id == lid }
        if (idx < 0) return false
        val tracks = lists[idx].tracks.toMutableList()
        val from = tracks.indexOfFirst { it.uri == uri }
        if (from < 0) return false
        // Clamping keeps the target inside the list, so from 1 with delta -5 lands at 0; a track
        // already at that edge yields to == from and nothing moves.
        val to = (from + delta).coerceIn(0, tracks.lastIndex)
        if (to == from) return false
        val track = tracks.removeAt(from)
        tracks.add(to, track)
        val updated = lists[idx].copy(tracks = tracks)
        lists[idx] = updated
        _ui.update { it.copy(liteLists = lists) }
        service?.setQueue(
            updated.tracks,
            _ui.value.queueIndex.coerceIn(0, (updated.tracks.lastIndex).coerceAtLeast(0)),
        )
        viewModelScope.launch { persistLiteState(lists, lid) }
        return true
    }

    fun activateLiteList(id: String) {
        if (id.isBlank()) {
            clearActiveLiteList()
            return
        }
        val list = _ui.value.liteLists.firstOrNull { it.id == id } ?: return
        _ui.update {
            it.copy(
                activeLiteListId = list.id,
                statusMessage = if (list.tracks.isEmpty()) {
                    "${list.name} secildi — taramadan sarki tasi"
                } else {
                    "${list.name} caliyor (${list.count})"
                },
                queueIndex = if (list.tracks.isEmpty()) -1 else 0,
            )
        }
        service?.setQueue(
            if (list.tracks.isEmpty()) emptyList() else list.tracks,
            0,
        )
        viewModelScope.launch { persistLiteState(_ui.value.liteLists, list.id) }
    }

    fun clearActiveLiteList() {
        viewModelScope.launch {
            // The stored state is written before the in-memory id is cleared, so the UI keeps the
            // old list until the write returns.
            persistLiteState(_ui.value.liteLists, "")
            _ui.update {
                it.copy(
                    activeLiteListId = "",
                    statusMessage = "Tarama (listesiz sarkilar)",
                )
            }
            syncQueueFromState()
        }
    }

    fun deleteLiteList(id: String) {
        val lists = _ui.value.liteLists.filter { it.id != id }
        // Read before the update below clears the id, so it still tells whether the deleted list
        // was the active one.
        val wasActive = _ui.value.activeLiteListId == id
        _ui.update {
            it.copy(
                liteLists = lists,
                activeLiteListId = if (wasActive) "" else it.activeLiteListId,
                statusMessage = if (wasActive) "Liste silindi — sarkilar taramaya dondu" else it.statusMessage,
            )
        }
        viewModelScope.launch {
            persistLiteState(lists, if (wasActive) "" else _ui.value.activeLiteListId)
            syncQueueFromState()
        }
    }

}
