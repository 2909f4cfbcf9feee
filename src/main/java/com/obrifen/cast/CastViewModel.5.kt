package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastSettings
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.data.ServerProfile
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** UI ↔ repository ↔ CastService köprüsü. */
class CastViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = CastRepository(app)
    private var service: CastService? = null

    private val _ui = MutableStateFlow(CastUiState())

    fun toggleMicMute() {
        val muted = !_ui.value.micMuted
        // Muting also releases any active or locked talk state.
        _ui.update {
            it.copy(
                speaking = if (muted) false else it.speaking,
                speakLocked = if (muted) false else it.speakLocked,
                micMuted = muted,
            )
        }
        if (muted) {
            service?.setSpeaking(false)
        }
        // Runs after the state update, so it sees the new mute value.
        applyGains()
    }

    fun setMicGain(v: Float) {
        // Changing the mic gain also unmutes the mic.
        _ui.update { it.copy(micMuted = false, micGain = v) }
        applyGains()
        persistGains()
    }

    fun setMusicGain(v: Float) {
        _ui.update { it.copy(musicGain = v) }
        applyGains()
        persistGains()
    }

    fun setDucking(v: Float) {
        _ui.update { it.copy(duckingRatio = v) }
        applyGains()
        persistGains()
    }

    fun toggleShuffle() {
        viewModelScope.launch {
            val shuffle = !_ui.value.shuffle
            // The UI flips only after the stored value is written, so a failed write leaves it
            // unchanged.
            repo.setShuffle(shuffle)
            _ui.update { it.copy(shuffle = shuffle) }
        }
    }

    fun markSetupDone() {
        viewModelScope.launch {
            repo.setSetupDone(true)
        }
    }

    fun shufflePlay() {
        val list = activeQueueTracks()
        // random() on an empty range throws, hence this guard.
        if (list.isEmpty()) return
        playTrack(list.indices.random())
    }

    private fun persistGains() {
        viewModelScope.launch {
            // The state is read when the coroutine runs, and every field, including profiles, is
            // written from the UI copy.
            val state = _ui.value
            repo.saveSettings(
                CastSettings(
                    activeProfileId = state.activeProfileId,
                    profiles = state.profiles,
                    musicTreeUri = state.musicTreeUri,
                    micGain = state.micGain,
                    musicGain = state.musicGain,
                    duckingRatio = state.duckingRatio,
                    mp3Session = state.mp3Session,
                    mp3Email = state.mp3Email,
                    setupDone = state.setupDone,
                    shuffle = state.shuffle,
                )
            )
        }
    }

    fun selectProfile(id: String) {
        viewModelScope.launch {
            repo.setActiveProfile(id)
        }
    }

    fun saveProfile(profile: ServerProfile) {
        viewModelScope.launch {
            val state = _ui.value
            var toSave = profile
            if (!state.isPro) {
                // Lite allows a single profile (editing the existing one is fine) and caps the bitrate.
                if (state.profiles.isNotEmpty() && state.profiles.none { it.id == toSave.id }) {
                    _ui.update { it.copy(error = "Lite: tek sunucu profili. Pro ile sinirsiz.") }
                    // Returning here skips both the upsert and the active-profile switch; the UI
                    // only gets the error.
                    return@launch
                }
                // For example, a 192 kbps profile is stored as 128; lower values pass unchanged.
                if (toSave.bitrateKbps > 128) {
                    toSave = toSave.copy(bitrateKbps = 128)
                }
            }
            repo.upsertProfile(toSave)
            // The saved profile always becomes active, whether it was new or edited.
            repo.setActiveProfile(toSave.id)
        }
    }

    fun deleteProfile(id: String) {
        viewModelScope.launch {
            repo.deleteProfile(id)
        }
    }

    fun setMusicTree(uri: String) {
        viewModelScope.launch {
            // Starts from the stored settings, not the UI state, so only musicTreeUri changes; the
            // UI updates only after the save returns.
            repo.saveSettings(repo.settingsFlow.first().copy(musicTreeUri = uri))
            _ui.update { it.copy(musicTreeUri = uri) }
        }
    }

    /**
     * A URI that is in several lists appears once.
     */
    fun assignedTrackUris(lists: List<MusicLiteList> = _ui.value.liteLists): Set<String> =
        lists.flatMap { list -> list.tracks.map { it.uri } }.toSet()

}
