package com.obrifen.cast

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastAppConfigApi
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Holds the UI state, starts the background loops and binds the cast service connection.
class CastViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: CastRepository = (app as CastApp).repository

    private val _ui = MutableStateFlow(CastUiState(appVersionName = "1.8.36".removeSuffix("-debug")))
    val ui: StateFlow<CastUiState> = _ui.asStateFlow()

    private var service: CastService? = null
    private val serviceJobs = ArrayList<Job>()
    private var lastLibraryScanAt = 0L
    private var libraryScanJob: Job? = null

    init {
        viewModelScope.launch {
            var prevActive = ""
            var prevPlaylist = ""
            var firstEmit = true
            // collectLatest cancels an unfinished pass when newer settings arrive, so a suspended
            // updatePlaylist call here can be abandoned midway.
            repo.settings.collectLatest { s ->
                _ui.value = _ui.value.copy(
                    micGain = s.micGain,
                    musicGain = s.musicGain,
                    pttGain = s.pttGain,

                    micVoice = s.micVoice,
                    micEventEnabled = s.micEventEnabled,
                    masterMuted = s.masterMuted,
                    musicMuted = s.musicMuted,

                    fxEnabled = s.fxEnabled,
                    dctDuxEnabled = s.dctDuxEnabled,

                    denoise = s.denoise,

                    playlists = s.playlists,
                    activePlaylistId = s.activePlaylistId,
                    effectsMuted = s.effectsMuted,
                    effectsLocked = s.effectsLocked,
                    repeatMode = RepeatMode.entries.getOrElse(s.repeatMode.coerceIn(0, 2)) { RepeatMode.NONE },
                    shuffleOn = s.shuffleOn,
                    // DSP FRAMEWORK toggle UI mirror.
                    dspFrameworkEnabled = s.dspFrameworkEnabled,
                )

                // Remember where the previous track stopped before the active track changes.
                if (!firstEmit && s.activePath.isNotBlank() && s.activePath != prevActive) {
                    // This runs before prevActive and prevPlaylist are overwritten below. A blank
                    // id (no playlist was active) parses to null, so nothing is saved.
                    prevPlaylist.toLongOrNull()?.let { pl ->
                        repo.updatePlaylist(pl) { p ->
                            var found = false
                            // Arguments are evaluated in the order written, so tracks must come
                            // before lastPath so that found is already set. If the old track has
                            // left the playlist, its saved position stays unchanged.
                            p.copy(
                                tracks = p.tracks.map { t ->
                                    if (t.path == prevActive) {
                                        found = true
                                        t.copy(lastPositionMs = s.activeDeckMs)
                                    } else {
                                        t
                                    }
                                },
                                lastPath = if (found) prevActive else p.lastPath,
                                lastPositionMs = if (found) s.activeDeckMs else p.lastPositionMs,
                            )
                        }
                    }
                }
                prevActive = s.activePath
                // A null id is stored as an empty string, which turns off the position save on the
                // next track change.
                prevPlaylist = s.activePlaylistId?.toString().orEmpty()

                val plAll = s.playlists
                val all = plAll.flatMap { it.tracks }
                // Picks the first playlist when none is active and skips the queue build for this
                // pass. firstEmit is cleared so later track changes still save positions.
                if (plAll.isNotEmpty() && s.activePlaylistId == null) {
                    repo.setActivePlaylist(plAll.first().id)
                    firstEmit = false
                    return@collectLatest
                }

                // An active id that matches no playlist falls back to the first one.
                val amp = plAll.find { it.id == s.activePlaylistId } ?: plAll.firstOrNull()
                val activePlId = amp?.id
                val qtrk = amp?.tracks.orEmpty()
                val req = s.activePath

                val queue = qtrk.map { QueueTrack(path = it.path, title = it.title) }
                val activePl = plAll.find { it.id == activePlId } ?: plAll.firstOrNull()
                // Start path priority: the requested path, then the playlist's lastPath, then the
                // first queued track, else an empty string.
                var startPath = req
                if (startPath.isBlank() && activePl != null) startPath = activePl.lastPath
                if (startPath.isBlank()) startPath = queue.firstOrNull()?.path ?: ""
                // A path missing from the queue, or an empty queue, gives index 0.
                val idx = queue.indexOfFirst { it.path == startPath }.coerceAtLeast(0)
                // A deck position of 0 counts as unset and falls back to the playlist's saved
                // position. For example, 0 with a saved 83000 starts at 83000.
                val startMs = s.activeDeckMs.takeIf { it > 0L }
                    ?: activePl?.lastPositionMs ?: 0L

                _ui.value = _ui.value.copy(
                    queue = queue,
                    queueIndex = idx,
                    activePath = startPath.takeIf { it.isNotBlank() },
                    activeDeckMs = startMs,
                    playlists = plAll,
                    activePlaylistId = activePlId,
                )
                // Seeds the library from playlist tracks only while no sections exist, so scanned
                // sections are never replaced here.
                if (_ui.value.librarySections.isEmpty() && all.isNotEmpty()) {
                    _ui.value = _ui.value.copy(
                        librarySections = listOf(LibrarySection("Mevcut liste", all)),
                    )
                }
                firstEmit = false
            }
        }

        viewModelScope.launch {
            delay(900)
            refreshMusicLibrary(force = false)
        }

        viewModelScope.launch {
            delay(500)
            loadMp3PlanInfo()
        }

        viewModelScope.launch {
            delay(1200)
            pollAppConfigLoop()
        }
    }

    // Refreshes the app config every 45 s, and the MP3 status while a session exists.
    private suspend fun pollAppConfigLoop() {
        // Runs until viewModelScope is cancelled. refreshAppConfig launches its own coroutine, so
        // each cycle does not wait for the fetch.
        while (true) {
            refreshAppConfig()
            if (_ui.value.mp3Session.isNotBlank()) refreshMp3Status()
            delay(45_000)
        }
    }

    fun refreshAppConfig() {
        viewModelScope.launch {
            // On failure the state is left as it was. Blank support fields keep their previous
            // values.
            CastAppConfigApi.fetch(53).onSuccess { cfg ->
                _ui.update { state ->
                    state.copy(
                        appAnnouncements = cfg.announcements,
                        appUpdateAvailable = cfg.update.available,
                        appUpdateForce = cfg.update.force,
                        appUpdateApkUrl = cfg.update.apkUrl,
                        appUpdateLatestName = cfg.update.latestName,
                        appUpdateChangelog = cfg.update.changelog,
                        proPrice = cfg.proPrice,
                        proLabel = cfg.proLabel,
                        supportWa = cfg.supportWa.ifBlank { state.supportWa },
                        supportWeb = cfg.supportWeb.ifBlank { state.supportWeb },
                    )
                }
            }
        }
    }

    private fun ensureService() {
        // When already connected, only the foreground type is refreshed and no new start or bind
        // is issued.
        if (service != null) {
            service?.refreshForegroundType()
            return
        }
        val app = getApplication<Application>()
        val intent = Intent(app, CastService::class.java)
        // Start or bind failures are shown as a status message instead of being thrown.
        runCatching {
            ContextCompat.startForegroundService(app, intent)
            app.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }.onFailure { e ->
            _ui.update {
                it.copy(
                    statusMessage = "Servis baslatilamadi: ${e.message ?: "izin/OEM"}",
                )
            }
        }
    }

    fun bootstrapService() {
        ensureService()
    }

    fun onMicPermissionGranted() {
        ensureService()
        // Binding is asynchronous, so on a first call service is still null and this line does
        // nothing.
        service?.refreshForegroundType()
    }

    // Mirrors the service's flows into the UI state; earlier collectors are cancelled first.
    private fun bindServiceFlows(svc: CastService) {
        // Cancels collectors from an earlier connection so updates are not applied twice after a
        // rebind.
        serviceJobs.forEach { it.cancel() }
        serviceJobs.clear()
        serviceJobs.add(viewModelScope.launch {
            svc.phase.collect { phase ->
                val connected = phase == RelayPhase.Connected ||
                    phase == RelayPhase.Published ||
                    phase == RelayPhase.Connecting
                _ui.update { it.copy(phase = phase, isRelaying = connected, isConnected = connected) }
            }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.statusMessage.collect { msg -> _ui.update { it.copy(statusMessage = msg) } }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.micPeak.collect { v -> _ui.update { it.copy(micPeak = v) } }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.musicPeak.collect { v -> _ui.update { it.copy(musicPeak = v) } }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.fileName.collect { name -> _ui.update { it.copy(fileName = name) } }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.isPlaying.collect { playing -> _ui.update { it.copy(isPlaying = playing) } }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.queueIndex.collect { index -> _ui.update { it.copy(queueIndex = index) } }
        })
        serviceJobs.add(viewModelScope.launch {
            svc.trackEnded.collect { next() }
        })
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Expects the in-process LocalBinder; any other binder type throws here.
            service = (binder as CastService.LocalBinder).service
            service?.let {
                bindServiceFlows(it)
                // Collectors go first, then gains and the queue are pushed from the current UI
                // state.
                applyGains()
                syncQueueFromState(it)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceJobs.forEach { it.cancel() }
            serviceJobs.clear()
            service = null
        }
    }
}
