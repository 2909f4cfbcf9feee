package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.service.CastService
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CastViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(CastUiState())
    private var service: CastService? = null

    private var libraryScanJob: Job? = null
    private var lastLibraryScanAt = 0L


    // Scanned tracks that have not been moved into any list yet
    fun scanTracks(
        all: List<MusicTrack> = _ui.value.musicTracks,
        lists: List<MusicLiteList> = _ui.value.liteLists
    ): List<MusicTrack> {
        val assigned = assignedTrackUris(lists)
        if (assigned.isEmpty()) return all
        return all.filter { it.uri !in assigned }
    }

    private fun activeQueueTracks(): List<MusicTrack> {
        val aid = _ui.value.activeLiteListId
        if (aid.isNotBlank()) {
            // An active id whose list no longer exists gives an empty queue, not the unassigned
            // tracks.
            return _ui.value.liteLists.find { it.id == aid }?.tracks ?: emptyList()
        }
        return scanTracks()
    }

    internal fun syncQueueFromState(svc: CastService? = service) {
        val q = activeQueueTracks()
        if (q.isEmpty()) {
            svc?.setQueue(emptyList(), 0)
            // -1 marks an empty queue.
            _ui.update { it.copy(queueIndex = -1) }
            return
        }
        // A stale index is clamped into range: -1 with 5 tracks becomes 0, and 9 becomes 4.
        val idx = _ui.value.queueIndex.coerceIn(0, q.lastIndex)
        svc?.setQueue(q, idx)
        _ui.update { it.copy(queueIndex = idx) }
    }

    fun refreshMusicLibrary(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unless forced, skip while a recent scan is still running, or when the last one started very recently
        if (!force && now - lastLibraryScanAt < 2500 && libraryScanJob?.isActive == true) return
        // Any call within 1200 ms of the last scan start is dropped, whether or not that scan
        // finished.
        if (!force && now - lastLibraryScanAt < 1200) return

        // Only one scan runs at a time; a newer request cancels the older one.
        libraryScanJob?.cancel()
        libraryScanJob = viewModelScope.launch {
            lastLibraryScanAt = System.currentTimeMillis()
            val uri = _ui.value.musicTreeUri
            val tracks = withContext(Dispatchers.IO) {
                loadTracks(uri)
            }
            _ui.update { it.copy(musicTracks = tracks) }
            syncQueueFromState()
        }
    }

    fun createSongList(): String {
        val name = nextListeName(_ui.value.liteLists)
        val newList = MusicLiteList(id = java.util.UUID.randomUUID().toString(), name = name, tracks = emptyList())
        // At most 20 lists are kept; the oldest are dropped first.
        val updated = (_ui.value.liteLists + newList).takeLast(20)
        _ui.update { it.copy(liteLists = updated, activeLiteListId = newList.id, liteListsStatus = "$name secildi — taramadan sarki tasi") }
        viewModelScope.launch { persistLiteState(updated, newList.id) }
        syncQueueFromState()
        return newList.id
    }

    fun addTrackToActiveList(track: MusicTrack): Boolean {
        val aid = _ui.value.activeLiteListId
        if (aid.isBlank()) {
            _ui.update { it.copy(liteListsStatus = "Once bir liste secin") }
            return false
        }
        val lists = _ui.value.liteLists.toMutableList()
        val idx = lists.indexOfFirst { it.id == aid }
        // Removal from other lists below only touches this local copy, so it is committed only
        // when the track is actually added; the earlier returns leave every list unchanged.
        if (idx < 0) return false
        // A URI may sit in at most one list, so adding moves it rather than copying it.
        for (i in lists.indices) {
            if (i != idx && lists[i].tracks.any { it.uri == track.uri }) {
                lists[i] = lists[i].copy(tracks = lists[i].tracks.filter { it.uri != track.uri })
            }
        }
        val cur = lists[idx]
        if (cur.tracks.any { it.uri == track.uri }) {
            _ui.update { it.copy(liteListsStatus = "Zaten ${cur.name} icinde") }
            return false
        }
        if (cur.tracks.size >= 250) {
            _ui.update { it.copy(liteListsStatus = "Liste dolu (250)") }
            return false
        }
        val newCur = cur.copy(tracks = cur.tracks + track)
        lists[idx] = newCur
        _ui.update { it.copy(liteLists = lists, liteListsStatus = "${track.title} → ${newCur.name} (taramadan tasindi)") }
        // Clamps the current index into the grown list; an index of -1 becomes 0.
        service?.setQueue(newCur.tracks, _ui.value.queueIndex.coerceIn(0, newCur.tracks.lastIndex.coerceAtLeast(0)))
        viewModelScope.launch { persistLiteState(lists, aid) }
        return true
    }

}
