/*
 * Acts as the single bridge between the screens, the stored settings and the background cast
 * service: every screen reads one CastUiState flow, and every action either edits that state,
 * persists through the repository, calls the remote MP3/config APIs or forwards to the bound
 * service. The service arrives asynchronously: ensureService starts and binds it, and only after
 * onServiceConnected do the service's flows get mirrored into the state and the current gains and
 * queue get pushed to it. Until then all service calls go through a null reference and are
 * dropped. Pro checks, the demo and sleep countdowns, and the song-list queue all read and write
 * the same state flow.
 */
package com.obrifen.cast

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import com.obrifen.cast.audio.SfxKind
import com.obrifen.cast.data.CastAppConfigApi
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastMp3Api
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastSettings
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.DemoConfig
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.data.SafDownload
import com.obrifen.cast.data.ServerProfile
import com.obrifen.cast.data.toProFlag
import com.obrifen.cast.service.CastService
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Holds the UI state, starts the background loops and binds the cast service connection.
class CastViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Persistence layer: its settings flow is collected in init, and profiles, song lists,
     * shuffle, gains and MP3 login are written back through it.
     */
    internal val repo = CastRepository(app)

    /**
     * Backing state for the UI; the version label drops a trailing "-debug", so "2.3-debug" shows
     * as "2.3". Internal visibility lets the collector helpers that receive this ViewModel in the
     * same module update it.
     */
    internal val _ui = MutableStateFlow(CastUiState(appVersion = BuildConfig.VERSION_NAME.removeSuffix("-debug")))
    val ui: StateFlow<CastUiState> = _ui.asStateFlow()

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use goes through
     * ?. so calls made while unbound do nothing.
     */
    internal var service: CastService? = null
    /**
     * Collector jobs tied to the currently bound service; cancelled together on rebind and on
     * disconnect.
     */
    private val serviceJobs = ArrayList<Job>()
    /**
     * Wall-clock start time in ms of the latest library scan, read by the throttle in
     * refreshMusicLibrary; 0 lets the first scan through.
     */
    private var lastLibraryScanAt = 0L
    /**
     * Running library scan, cancelled when a new scan is started.
     */
    private var libraryScanJob: Job? = null
    /**
     * Demo countdown coroutine; kept so a new demo can cancel the old one.
     */
    private var demoJob: Job? = null

    /**
     * Four coroutines start on creation: the settings collector at once, then plan info after 500
     * ms, the library scan after 900 ms and the config poll after 1200 ms, spreading the startup
     * work.
     */
    init {
        viewModelScope.launch {
            // The settings collector applies each emission and triggers the follow-up refreshes;
            // firstEmit starts true and the null refs make the first emission count as a change.
            val collector = CastSettingsCollector(
                Ref.ObjectRef<String>(), Ref.ObjectRef<String>(), this@CastViewModel,
                Ref.BooleanRef().apply { element = true },
            )
            // Runs for the whole life of viewModelScope, so each later settings change is applied
            // too.
            repo.settings.collect { collector.collect(it) }
        }

        viewModelScope.launch {
            delay(900)
            // Not forced, but lastLibraryScanAt is still 0 here, so the throttle lets this first
            // scan run.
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
        // Ends only when viewModelScope is cancelled, which happens at delay, its suspension
        // point.
        while (true) {
            // refreshAppConfig launches its own coroutine, so the loop does not wait for the fetch
            // and the 45 s wait starts right away.
            refreshAppConfig()
            // The MP3 status is only polled for a logged-in session; a blank session skips it.
            if (_ui.value.mp3Session.isNotBlank()) refreshMp3Status()
            delay(45_000)
        }
    }

    /**
     * On a failed fetch the state is left untouched. On success every listed field is overwritten,
     * except the support contacts, which keep their previous value when the config sends them
     * blank.
     */
    fun refreshAppConfig() {
        viewModelScope.launch {
            CastAppConfigApi.fetch(BuildConfig.VERSION_CODE).onSuccess { cfg ->
                _ui.update { state ->
                    state.copy(
                        announcements = cfg.announcements,
                        updateAvailable = cfg.update.available,
                        updateForce = cfg.update.force,
                        updateApkUrl = cfg.update.apkUrl,
                        updateVersionName = cfg.update.latestName,
                        updateChangelog = cfg.update.changelog,
                        proPrice = cfg.proPrice,
                        proLabel = cfg.proLabel,
                        supportWa = cfg.supportWa.ifBlank { state.supportWa },
                        supportWeb = cfg.supportWeb.ifBlank { state.supportWeb },
                    )
                }
            }
        }
    }

    /**
     * When already bound it only asks the service to refresh its foreground type. Otherwise it
     * starts the service in the foreground and binds with BIND_AUTO_CREATE; the bound instance is
     * set later in conn, so service is still null when this returns. A thrown exception becomes a
     * status message, with "izin/OEM" when it carries no text.
     */
    private fun ensureService() {
        if (service != null) {
            service?.refreshForegroundType()
            return
        }
        val app = getApplication<Application>()
        val intent = Intent(app, CastService::class.java)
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

    /**
     * Public entry the UI uses to start and bind the service early.
     */
    fun bootstrapService() {
        ensureService()
    }

    /**
     * When not yet bound, the refresh call after ensureService does nothing because service is
     * still null.
     */
    fun onMicPermissionGranted() {
        ensureService()
        service?.refreshForegroundType()
    }

    // Mirrors the service's flows into the UI state; earlier collectors are cancelled first.
    private fun bindServiceFlows(svc: CastService) {
        // Old collectors are cancelled first so two copies never write the same fields after a
        // rebind.
        serviceJobs.forEach { it.cancel() }
        serviceJobs.clear()
        serviceJobs.add(viewModelScope.launch { ConnectionFlowCollector(svc, this@CastViewModel).collect() })
        serviceJobs.add(viewModelScope.launch { MessageFlowCollector(svc, this@CastViewModel).collect() })
        serviceJobs.add(viewModelScope.launch { collectPeakMic(svc) })
        serviceJobs.add(viewModelScope.launch { collectPeakMusic(svc) })
        serviceJobs.add(viewModelScope.launch { collectTrack(svc) })
        serviceJobs.add(viewModelScope.launch { collectMusicPlaying(svc) })
        serviceJobs.add(viewModelScope.launch { collectError(svc) })
        serviceJobs.add(viewModelScope.launch { observeHistory(svc) })
        // decks emits a pair, destructured into the two deck titles.
        serviceJobs.add(viewModelScope.launch { svc.decks.collect { (a, b) -> _ui.update { it.copy(deckATitle = a, deckBTitle = b) } } })
        serviceJobs.add(viewModelScope.launch { svc.queueIndex.collect { index -> _ui.update { it.copy(queueIndex = index) } } })
    }

    /**
     * The same instance is passed to bindService and unbindService, which is why it is kept as a
     * field.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The service is reached in-process through its local binder.
            service = (binder as CastService.LocalBinder).service
            service?.let {
                // Order matters: flows are mirrored first, then gains and the queue held in the UI
                // state are pushed, so changes made while unbound reach the service.
                bindServiceFlows(it)
                applyGains()
                syncQueueFromState(it)
            }
        }

        // Dropping the collectors and the reference makes later service calls no-ops until
        // ensureService binds again.
        override fun onServiceDisconnected(name: ComponentName?) {
            serviceJobs.forEach { it.cancel() }
            serviceJobs.clear()
            service = null
        }
    }

    /** 10 dk yerel demo akisi baslatir. */

    fun startDemo() {
        // Flags are set right away; the coroutine below then waits for the binding.
        ensureService()
        _ui.update {
            it.copy(
                statusMessage = "Yerel demo basliyor...",
                demoActive = true,
                demoRemainingSec = DemoConfig.MAX_SECONDS,
            )
        }
        service?.setSpeaking(false)
        // A countdown left from an earlier demo would otherwise end this one early.
        demoJob?.cancel()
        demoJob = viewModelScope.launch {
            var waits = 0
            // Waits up to 20 × 100 ms = 2 s for onServiceConnected; if it never comes the demo is
            // marked inactive, which also skips the countdown.
            while (service == null && waits < 20) {
                delay(100)
                waits++
            }
            val svc = service
            if (svc != null) {
                svc.connectLocalDemo()
            } else {
                _ui.update { it.copy(statusMessage = "Servis hazir degil", demoActive = false) }
            }
            // Plays from the scanned library only if it has tracks; queueIndex -1 is raised to 0.
            if (_ui.value.tracks.isNotEmpty()) {
                delay(400)
                service?.playDeckA(_ui.value.queueIndex.coerceAtLeast(0))
            }
            // One tick per second; stopDemo or the sleep timer clearing demoActive ends the loop
            // early.
            var rem = DemoConfig.MAX_SECONDS
            while (rem > 0 && _ui.value.demoActive) {
                delay(1000)
                rem--
                _ui.update { it.copy(demoRemainingSec = rem) }
            }
            // Only a countdown that reached zero disconnects and shows the expiry message; an
            // early stop skips it.
            if (_ui.value.demoActive) {
                service?.disconnect()
                awaitServiceStopped()
                _ui.update {
                    it.copy(
                        statusMessage = "Demo sure doldu — Pro/paket icin yenileyin",
                        demoActive = false,
                        demoRemainingSec = 0,
                    )
                }
            }
        }
    }

    // The service reports its own stop message a moment after disconnect; waiting for it keeps the
    // message set afterwards from being overwritten.
    private suspend fun awaitServiceStopped() {
        // Without a bound service there is nothing to wait for.
        val svc = service ?: return
        // Returns once the connection is not LIVE and the status equals the service's current
        // message, or after 5 s with no match; a timeout just lets the caller continue.
        withTimeoutOrNull(5000) { _ui.first { it.connection != CastConnectionState.LIVE && it.statusMessage == svc.message.value } }
    }

    /**
     * The UI value is updated even when unbound; only a bound service receives it.
     */
    fun setCrossfade(value: Float) {
        _ui.update { it.copy(crossfade = value) }
        service?.setCrossfade(value)
    }

    /**
     * The index must fit the active queue; the queue is sent before playing so the service's index
     * points into the same list.
     */
    fun playDeckA(index: Int) {
        val tracks = activeQueueTracks()
        if (tracks.isEmpty() || index !in tracks.indices) return
        _ui.update { it.copy(queueIndex = index) }
        service?.setQueue(tracks, index)
        service?.playDeckA(index)
    }

    fun playDeckB(index: Int) {
        // Deck B is Pro only; Lite gets a status message instead.
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMessage = "Deck B / jingle Pro ozelligi") }
            return
        }
        val tracks = activeQueueTracks()
        if (tracks.isEmpty() || index !in tracks.indices) return
        _ui.update { it.copy(queueIndexB = index) }
        // Deck A keeps its position: queueIndex is clamped into range, so -1 becomes 0, and 12
        // with 5 tracks becomes 4.
        service?.setQueue(tracks, _ui.value.queueIndex.coerceAtLeast(0).coerceAtMost(tracks.lastIndex))
        service?.playDeckB(index)
    }

    /**
     * Pro only; shares the queue with the decks, and unlike playDeckB it stores no index in the
     * state.
     */
    fun playJingle(index: Int) {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMessage = "Jingle Pro ozelligi — Pro sekmesinden yukselin") }
            return
        }
        val tracks = activeQueueTracks()
        if (tracks.isEmpty() || index !in tracks.indices) return
        service?.setQueue(tracks, _ui.value.queueIndex.coerceAtLeast(0).coerceAtMost(tracks.lastIndex))
        service?.playJingle(index)
    }

    /** Ses efektleri Pro; biip efekti ucretsiz. */
    fun triggerSfx(kind: SfxKind) {
        // The Pro check runs first, so the free BIP still has to pass the LIVE check below.
        if (!_ui.value.isPro && kind != SfxKind.BIP) {
            _ui.update { it.copy(statusMessage = "Ses efektleri Pro'da acik") }
            return
        }
        if (_ui.value.connection != CastConnectionState.LIVE) {
            _ui.update { it.copy(statusMessage = "Efekt icin once yayina baslayin") }
            return
        }
        service?.triggerSfx(kind)
    }

    /**
     * Pro only; the value goes to the state and the service but is not in the saved settings.
     */
    fun setBassBoost(value: Float) {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMessage = "Bass boost Pro ozelligi") }
            return
        }
        _ui.update { it.copy(bassBoost = value) }
        service?.setBassBoost(value)
    }

    /**
     * Only flips the flag; playTrack reads it to run the short crossfade.
     */
    fun toggleAutoCrossfade() {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMessage = "Otomatik crossfade Pro ozelligi") }
            return
        }
        val next = !_ui.value.autoCrossfade
        _ui.update {
            it.copy(
                autoCrossfade = next,
                statusMessage = if (next) "Oto crossfade acik" else "Oto crossfade kapali",
            )
        }
    }


// ─────────────────────────────────────────────────────────────────
//  ViewModel — CastService + yayın
// ─────────────────────────────────────────────────────────────────


    fun setSleepTimer(minutes: Int) {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMessage = "Uyku zamanlayici Pro ozelligi") }
            return
        }
        // Clamped to 0..180 min, so 200 becomes 180, i.e. 10800 s. Zero clears the timer and also
        // ends a running loop, whose condition checks sleepMinutes.
        val m = minutes.coerceIn(0, 180)
        _ui.update { it.copy(sleepMinutes = m, sleepRemainingSec = m * 60) }
        if (m <= 0) return
        viewModelScope.launch {
            while (_ui.value.sleepRemainingSec > 0 && _ui.value.sleepMinutes > 0) {
                delay(1000)
                // Counts down by reading the state each second, e.g. 2 → 1 → 0.
                val left = (_ui.value.sleepRemainingSec - 1).coerceAtLeast(0)
                _ui.update { it.copy(sleepRemainingSec = left) }
                // At zero the stream and any demo stop, the wait keeps the service's stop message
                // from replacing ours, and sleepMinutes 0 ends the loop.
                if (left == 0) { disconnect(); stopDemo(); awaitServiceStopped(); _ui.update { it.copy(statusMessage = "Uyku zamanlayici: yayin durdu", sleepMinutes = 0) } }
            }
        }
    }

    fun toggleAircheck() {
        // Lite users also get the upsell dialog, not only a message.
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMessage = "Aircheck kaydi Pro ozelligi", showProUpsell = true) }
            return
        }
        val on = !_ui.value.aircheckOn
        _ui.update { it.copy(aircheckOn = on, statusMessage = if (on) "Aircheck: yayin kaydi acik (Indirilenler)" else "Aircheck kapali") }
        // The state flag is set before the service is ensured; when the service is not bound yet,
        // only the flag changes.
        ensureService()
        service?.setAircheck(on)
    }

    fun dismissProUpsell() { _ui.update { it.copy(showProUpsell = false) } }

    /**
     * Stored login is cleared before the state, then every Pro/MP3 field is reset along with the
     * YouTube message and the upsell.
     */
    fun returnToLite() {
        viewModelScope.launch {
            repo.clearMp3Auth()
            _ui.update {
                it.copy(
                    statusMessage = "Lite", mp3Session = "", mp3Email = "", isPro = false,
                    mp3PlanName = "", mp3PlanSlug = "", mp3Hits = emptyList(), mp3Purchase = null,
                    mp3Message = "Lite moda donuldu", mp3Expires = "",
                    ytMessage = "", showProUpsell = false,
                )
            }
        }
    }

    /**
     * ANDROID_ID, sent with play requests; a null value or any exception yields an empty string.
     */
    internal fun deviceId(): String = try {
        android.provider.Settings.Secure.getString(getApplication<Application>().contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
    } catch (_: Exception) { "" }

    // -------- YouTube arama --------
    fun youtubeSearch(query: String, fromTyping: Boolean = false) {
        // Blank input shows a hint only on an explicit submit; while typing it stays silent.
        val q = query.trim()
        if (q.isBlank()) {
            if (!fromTyping) _ui.update { it.copy(ytMessage = "Sarki veya sarkici yazin") }
            return
        }
        // One-character queries such as "a" are ignored without a message.
        if (q.length < 2) return
        // Links are played directly, plain text is searched
        if (!q.contains("youtube.com", true) && !q.contains("youtu.be", true) && !q.startsWith("http")) {
            viewModelScope.launch {
                // Searches fired while typing skip the "Araniyor..." texts but still replace the
                // results. A failed search shows its error; a failed typed search keeps old hits.
                youtubeSearch(fromTyping, q)
            }
            return
        }
        // Links are played only on an explicit submit, never while typing.
        if (!fromTyping) youtubePlay(q)
    }


    fun youtubePlay(queryOrUrl: String, titleHint: String = "") {
        val q = queryOrUrl.trim()
        if (q.isBlank()) {
            _ui.update { it.copy(ytMessage = "Sarki secin veya link yazin") }
            return
        }
        viewModelScope.launch {
            // ytBusy is set before the request and cleared on every exit path below.
            _ui.update { it.copy(ytQuery = q, ytBusy = true, ytMessage = "Ses hazirlaniyor...") }
            // A blank session is passed as is; the API skips the session header for it.
            val session = _ui.value.mp3Session
            // The API answer either rejects the play or returns a playable URL.
            CastMp3Api.play(session, q, titleHint, deviceId()).onSuccess { result ->
                if (result.quotaExhausted || result.needsPro || result.playUrl.isBlank()) {
                    // Also counts a quota hit when left is 0 or below, e.g. left = 0 with
                    // quotaExhausted false.
                    val quotaHit = result.quotaExhausted || result.left?.let { it <= 0 } == true
                    // The server's error text wins; otherwise the quota or the generic text is
                    // used.
                    val msg = result.error.ifBlank {
                        if (quotaHit) "Gunluk YouTube limiti doldu. Paket / MP3 indirme sekmesine bakin."
                        else "Calma basarisiz \u2014 tekrar deneyin"
                    }
                    _ui.update {
                        it.copy(
                            statusMessage = if (!quotaHit && !result.needsPro) msg else "Paketlere yonlendiriliyorsunuz",
                            ytBusy = false,
                            ytMessage = msg,
                            showProUpsell = quotaHit || result.needsPro,
                            freePlaysLeft = result.left ?: 0,
                            freePlayLimit = result.limit ?: it.youtubeDailyLimit()
                        )
                    }
                    return@onSuccess
                }
                // Before playing, the service is bound and the stream must be LIVE.
                ensureService()
                if (_ui.value.connection != CastConnectionState.LIVE) {
                    // Without a working server setup it stops here instead of trying to connect.
                    if (!_ui.value.setupServerOk) {
                        _ui.update {
                            it.copy(
                                ytBusy = false,
                                ytMessage = "Once Sunucu ayarlayip Yayina basla, sonra dinlet"
                            )
                        }
                        return@onSuccess
                    }
                    _ui.update { it.copy(ytMessage = "Yayina baglaniliyor...") }
                    connect()
                    // Wait up to 10 s for the stream to go live
                    var waited = 0
                    // Polls every 250 ms, at most 40 times, for the connection state to become
                    // LIVE.
                    while (waited < 10000 && _ui.value.connection != CastConnectionState.LIVE) {
                        delay(250L)
                        waited += 250
                    }
                    if (_ui.value.connection != CastConnectionState.LIVE) {
                        _ui.update {
                            it.copy(
                                ytBusy = false,
                                ytMessage = "Yayin baglantisi yok \u2014 Yayina basla sonra tekrar dene"
                            )
                        }
                        return@onSuccess
                    }
                }
                // A blank title falls back to the hint for playback and currentTrack, while the
                // message below uses the raw title.
                service?.playRemoteUrl(result.playUrl, result.title.ifBlank { titleHint })
                // e.g. left = 3 gives " · kalan 3"; a null left adds nothing.
                val leftNote = result.left?.let { " \u00b7 kalan $it" } ?: ""
                _ui.update {
                    it.copy(
                        currentTrack = result.title.ifBlank { titleHint },
                        ytBusy = false,
                        ytMessage = "Yayinda: ${result.title}$leftNote",
                        showProUpsell = false,
                        freePlaysLeft = result.left ?: it.freePlaysLeft,
                        freePlayLimit = result.limit ?: it.freePlayLimit
                    )
                }
            }.onFailure { e ->
                val msg = e.message ?: "Calma hatasi"
                // A failure may come from an expired or changed plan, so the account is refreshed
                // when logged in.
                if (_ui.value.mp3Session.isNotBlank()) {
                    refreshMp3Status()
                }
                _ui.update {
                    it.copy(
                        ytBusy = false,
                        ytMessage = msg,
                        showProUpsell = it.shouldForcePackageUpsell() &&
                            (msg.contains("Pro", ignoreCase = true) || msg.contains("paket", ignoreCase = true))
                    )
                }
            }
        }
    }

    /**
     * Writes the profiles as an indented JSON array; the password is not among the exported keys,
     * and no profiles gives "[]".
     */
    fun exportProfilesJson(): String {
        val profiles = _ui.value.profiles
        val array = JSONArray()
        for (profile in profiles) {
            array.put(
                JSONObject()
                    .put("name", profile.name)
                    .put("type", profile.type.name)
                    .put("host", profile.host)
                    .put("port", profile.port)
                    .put("mount", profile.mount)
                    .put("username", profile.username)
                    .put("bitrate", profile.bitrateKbps)
                    .put("station", profile.stationName)
            )
        }
        return array.toString(2)
    }

    /**
     * Clearing demoActive ends the demo countdown without its expiry message.
     */
    fun stopDemo() {
        _ui.update { it.copy(demoRemainingSec = 0, demoActive = false) }
        service?.disconnect()
    }

    /**
     * A muted mic sends gain 0 while micGain stays stored, so unmuting restores e.g. 0.8.
     */
    internal fun applyGains() {
        val state = _ui.value
        val mic = if (state.micMuted) 0.0f else state.micGain
        service?.setGains(mic, state.musicGain, state.duckingRatio)
    }

    fun setSpeaking(on: Boolean) {
        // Releasing is ignored while talk is locked, and pressing is ignored while muted.
        if (_ui.value.speakLocked && !on) return
        if (_ui.value.micMuted && on) return
        // Only turning talk on needs a LIVE stream; turning it off is always sent.
        if (on && _ui.value.connection != CastConnectionState.LIVE) {
            _ui.update { it.copy(statusMessage = "Once yayina baslayin, sonra mikrofon") }
            return
        }
        _ui.update { it.copy(speaking = on) }
        service?.setSpeaking(on)
    }

    fun toggleSpeakLock() {
        // Muted mics cannot be locked; both locking and unlocking need a LIVE stream.
        if (_ui.value.micMuted) return
        if (_ui.value.connection != CastConnectionState.LIVE) {
            _ui.update { it.copy(statusMessage = "Once yayina baslayin, sonra mikrofon kilidi") }
            return
        }
        val locked = !_ui.value.speakLocked
        // Locking also opens the mic, and unlocking closes it.
        _ui.update { it.copy(speaking = locked, speakLocked = locked) }
        service?.setSpeaking(locked)
    }

/** UI ↔ repository ↔ CastService köprüsü. */



    fun toggleMicMute() {
        // The mute flag is not part of the saved settings, so only the gains are re-applied here.
        val muted = !_ui.value.micMuted
        // Muting also releases any active or locked talk state.
        _ui.update {
            it.copy(
                speaking = if (muted) false else it.speaking,
                speakLocked = if (muted) false else it.speakLocked,
                micMuted = muted,
            )
        }
        // The service is told to stop talking only when muting; unmuting leaves talk off.
        if (muted) {
            service?.setSpeaking(false)
        }
        applyGains()
    }

    fun setMicGain(v: Float) {
        // Changing the mic gain also unmutes the mic.
        _ui.update { it.copy(micMuted = false, micGain = v) }
        applyGains()
        // Persisting writes the whole settings snapshot, see persistGains.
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

    /**
     * The new value is saved before the state changes, both inside the coroutine.
     */
    fun toggleShuffle() {
        viewModelScope.launch {
            val shuffle = !_ui.value.shuffle
            repo.setShuffle(shuffle)
            _ui.update { it.copy(shuffle = shuffle) }
        }
    }

    fun markSetupDone() {
        viewModelScope.launch {
            repo.setSetupDone(true)
        }
    }

    /**
     * Any index of the active queue may be picked, including the one playing now.
     */
    fun shufflePlay() {
        val list = activeQueueTracks()
        if (list.isEmpty()) return
        playTrack(list.indices.random())
    }

    /**
     * Saves a full snapshot built from the UI state when the coroutine runs, so every listed field
     * is overwritten with its current UI value, not just the gains.
     */
    private fun persistGains() {
        viewModelScope.launch {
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
                    liteLists = state.liteLists,
                    activeLiteListId = state.activeLiteListId,
                )
            )
        }
    }

    /**
     * Only the repository changes here; the UI state is not edited.
     */
    fun selectProfile(id: String) {
        viewModelScope.launch {
            repo.setActiveProfile(id)
        }
    }

    fun saveProfile(profile: ServerProfile) {
        viewModelScope.launch {
            val state = _ui.value
            var toSave = profile
            // Lite rules apply before saving; Pro saves the profile unchanged.
            if (!state.isPro) {
                // Lite allows a single profile (editing the existing one is fine) and caps the bitrate.
                if (state.profiles.isNotEmpty() && state.profiles.none { it.id == toSave.id }) {
                    _ui.update { it.copy(error = "Lite: tek sunucu profili. Pro ile sinirsiz.") }
                    return@launch
                }
                // e.g. a Lite profile at 192 kbps is stored as 128.
                if (toSave.bitrateKbps > 128) {
                    toSave = toSave.copy(bitrateKbps = 128)
                }
            }
            // The saved profile also becomes the active one.
            repo.upsertProfile(toSave)
            repo.setActiveProfile(toSave.id)
        }
    }

    fun deleteProfile(id: String) {
        viewModelScope.launch {
            repo.deleteProfile(id)
        }
    }

    /**
     * The chosen tree URI is applied in a coroutine.
     */
    fun setMusicTree(uri: String) {
        viewModelScope.launch { applyMusicTree(uri) }
    }

    /**
     * Union of the URIs in all song lists; a URI in several lists appears once.
     */
    fun assignedTrackUris(lists: List<MusicLiteList> = _ui.value.liteLists): Set<String> =
        lists.flatMap { list -> list.tracks.map { it.uri } }.toSet()


    // Scanned tracks that have not been moved into any list yet
    fun scanTracks(
        all: List<MusicTrack> = _ui.value.tracks,
        lists: List<MusicLiteList> = _ui.value.liteLists
    ): List<MusicTrack> {
        val assigned = assignedTrackUris(lists)
        // With no assigned URIs the full list is returned as is.
        if (assigned.isEmpty()) return all
        return all.filter { it.uri !in assigned }
    }

    /**
     * With an active list id its tracks are the queue; an id that no longer matches a list gives
     * an empty queue, not the scan.
     */
    private fun activeQueueTracks(): List<MusicTrack> {
        val aid = _ui.value.activeLiteListId
        if (aid.isNotBlank()) {
            return _ui.value.liteLists.find { it.id == aid }?.tracks ?: emptyList()
        }
        return scanTracks()
    }

    /**
     * Defaults to the current service; onServiceConnected passes the new instance explicitly.
     */
    internal fun syncQueueFromState(svc: CastService? = service) {
        val q = activeQueueTracks()
        // An empty queue is still sent so the service drops its old list; -1 marks no position.
        if (q.isEmpty()) {
            svc?.setQueue(emptyList(), 0)
            _ui.update { it.copy(queueIndex = -1) }
            return
        }
        // e.g. queueIndex -1 with 3 tracks becomes 0, and 7 becomes 2.
        val idx = _ui.value.queueIndex.coerceIn(0, q.lastIndex)
        svc?.setQueue(q, idx)
        _ui.update { it.copy(queueIndex = idx) }
    }

    fun refreshMusicLibrary(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unless forced, skip while a recent scan is still running, or when the last one started very recently
        if (!force && now - lastLibraryScanAt < 2500 && libraryScanJob?.isActive == true) return
        if (!force && now - lastLibraryScanAt < 1200) return

        libraryScanJob?.cancel()
        libraryScanJob = viewModelScope.launch {
            // Set when the coroutine starts, not when the call is made.
            lastLibraryScanAt = System.currentTimeMillis()
            val uri = _ui.value.musicTreeUri
            val tracks = withContext(Dispatchers.IO) {
                // The String argument selects the tree-scanning scanTracks, not the list filter of
                // this class; it runs on the IO dispatcher.
                scanTracks(uri)
            }
            _ui.update { it.copy(tracks = tracks) }
            // The new library may change the queue length, so the index is clamped again.
            syncQueueFromState()
        }
    }

    fun createSongList(): String {
        // First free "ListeN", compared case-insensitively.
        val name = nextListeName(_ui.value.liteLists)
        val newList = MusicLiteList(id = java.util.UUID.randomUUID().toString(), name = name, tracks = emptyList())
        // Only the newest 20 lists are kept: a 21st list drops the oldest.
        val updated = (_ui.value.liteLists + newList).takeLast(20)
        _ui.update { it.copy(liteLists = updated, activeLiteListId = newList.id, statusMessage = "$name secildi — taramadan sarki tasi") }
        viewModelScope.launch { persistLiteState(updated, newList.id) }
        // The new list is empty, so the queue becomes empty and queueIndex -1.
        syncQueueFromState()
        return newList.id
    }

    fun addTrackToActiveList(track: MusicTrack): Boolean {
        val aid = _ui.value.activeLiteListId
        if (aid.isBlank()) {
            _ui.update { it.copy(statusMessage = "Once bir liste secin") }
            return false
        }
        // Works on a copy; an early return below drops it and nothing changes.
        val lists = _ui.value.liteLists.toMutableList()
        val idx = lists.indexOfFirst { it.id == aid }
        if (idx < 0) return false
        // A URI may belong to one list only, so the track is removed from any other list first.
        for (i in lists.indices) {
            if (i != idx && lists[i].tracks.any { it.uri == track.uri }) {
                lists[i] = lists[i].copy(tracks = lists[i].tracks.filter { it.uri != track.uri })
            }
        }
        val cur = lists[idx]
        if (cur.tracks.any { it.uri == track.uri }) {
            _ui.update { it.copy(statusMessage = "Zaten ${cur.name} icinde") }
            return false
        }
        // Lists are capped at 250 tracks.
        if (cur.tracks.size >= 250) {
            _ui.update { it.copy(statusMessage = "Liste dolu (250)") }
            return false
        }
        val newCur = cur.copy(tracks = cur.tracks + track)
        lists[idx] = newCur
        _ui.update { it.copy(liteLists = lists, statusMessage = "${track.title} → ${newCur.name} (taramadan tasindi)") }
        // The service gets the new list; the index is clamped, so with a first track it becomes 0.
        service?.setQueue(newCur.tracks, _ui.value.queueIndex.coerceIn(0, newCur.tracks.lastIndex.coerceAtLeast(0)))
        viewModelScope.launch { persistLiteState(lists, aid) }
        return true
    }


    /**
     * The track goes back to the scan pool because it is no longer assigned; a URI not in the list
     * leaves it unchanged.
     */
    fun removeTrackFromActiveList(uri: String) {
        val lid = _ui.value.activeLiteListId
        if (lid.isBlank()) return
        val lists = _ui.value.liteLists.toMutableList()
        val idx = lists.indexOfFirst { it.id == lid }
        if (idx < 0) return
        val lst = lists[idx]
        val filtered = lst.tracks.filter { it.uri != uri }
        lists[idx] = lst.copy(tracks = filtered)
        _ui.update { it.copy(liteLists = lists, statusMessage = "Taramaya geri dondu") }
        syncQueueFromState()
        viewModelScope.launch { persistLiteState(lists, lid) }
    }

    /**
     * Moves a track by delta positions within the active list, clamped to its ends; returns false
     * when nothing moves.
     */
    fun moveTrackInActiveList(uri: String, delta: Int): Boolean {
        val lid = _ui.value.activeLiteListId
        if (lid.isBlank() || delta == 0) return false
        val lists = _ui.value.liteLists.toMutableList()
        val idx = lists.indexOfFirst { it.id == lid }
        if (idx < 0) return false
        val tracks = lists[idx].tracks.toMutableList()
        val from = tracks.indexOfFirst { it.uri == uri }
        if (from < 0) return false
        // e.g. 5 tracks, from 3 with delta +4 gives 4; from 0 with delta -1 gives 0, which equals
        // from.
        val to = (from + delta).coerceIn(0, tracks.lastIndex)
        if (to == from) return false
        val track = tracks.removeAt(from)
        tracks.add(to, track)
        val updated = lists[idx].copy(tracks = tracks)
        lists[idx] = updated
        _ui.update { it.copy(liteLists = lists) }
        // queueIndex is kept as a number, so after a move it may point at a different track.
        service?.setQueue(
            updated.tracks,
            _ui.value.queueIndex.coerceIn(0, (updated.tracks.lastIndex).coerceAtLeast(0)),
        )
        viewModelScope.launch { persistLiteState(lists, lid) }
        return true
    }

    fun activateLiteList(id: String) {
        // A blank id means no active list, i.e. the scan pool.
        if (id.isBlank()) {
            clearActiveLiteList()
            return
        }
        // An unknown id is ignored.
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

    /**
     * Persists first, then switches the state, then rebuilds the queue from the unassigned tracks.
     */
    fun clearActiveLiteList() {
        viewModelScope.launch {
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

    /**
     * Tracks of the deleted list return to the scan pool since they are no longer assigned; an
     * unknown id still persists the unchanged lists.
     */
    fun deleteLiteList(id: String) {
        val lists = _ui.value.liteLists.filter { it.id != id }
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
            // Runs after saving so the queue follows the new active list or the scan pool.
            syncQueueFromState()
        }
    }


    /**
     * A track already in the active queue is played on deck A.
     */
    fun playQueueTrack(track: MusicTrack) {
        val active = activeQueueTracks()
        val idx = active.indexOfFirst { it.uri == track.uri }
        if (idx >= 0) {
            service?.setQueue(active, idx)
            _ui.update { it.copy(queueIndex = idx) }
            service?.playDeckA(idx)
            return
        }
        if (_ui.value.activeLiteListId.isNotBlank()) {
            // Aktif Lite Liste'ye ekle.
            addTrackToActiveList(track)
        } else {
            // Tracks are matched by uri among the unassigned tracks. If it is missing, nothing
            // plays.
            val fresh = scanTracks()
            val betterIdx = fresh.indexOfFirst { it.uri == track.uri }
            if (betterIdx >= 0) {
                service?.setQueue(fresh, betterIdx)
                _ui.update { it.copy(queueIndex = betterIdx) }
                service?.playDeckA(betterIdx)
            }
        }
    }

    /**
     * e.g. existing "Liste1" and "liste2" give "Liste3"; only "Liste2" gives "Liste1", so gaps are
     * reused.
     */
    private fun nextListeName(existing: List<MusicLiteList>): String {
        val used = existing.map { it.name.lowercase() }.toSet()
        var n = 1
        while (used.contains("liste$n")) n++
        return "Liste$n"
    }

    /**
     * Lists and the active id are saved together.
     */
    private suspend fun persistLiteState(lists: List<MusicLiteList>, activeListId: String) {
        repo.saveLiteLists(lists, activeListId)
    }

    /**
     * Prefers the document name; otherwise the last path segment after ':' and '/', so
     * "primary:Music/Pop" gives "Pop", with %2F and %20 decoded. Any exception yields "Secili
     * klasor".
     */
    fun folderDisplayName(uriStr: String): String {
        return try {
            val uri = Uri.parse(uriStr)
            val doc = DocumentFile.fromTreeUri(getApplication(), uri)
            doc?.name?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast(':')?.substringAfterLast('/')
                    ?.replace("%2F", "/", ignoreCase = true)
                    ?.replace("%20", " ")
                ?: "Secili klasor"
        } catch (e: Exception) {
            "Secili klasor"
        }
    }

    fun playTrack(index: Int) {
        playDeckA(index)
        val ui = _ui.value
        // For Pro with auto crossfade, 0.35 is applied and reset to 0 after 1200 ms; this also
        // replaces any manual crossfade value.
        if (ui.isPro && ui.autoCrossfade) {
            service?.setCrossfade(0.35f)
            _ui.update { it.copy(crossfade = 0.35f) }
            viewModelScope.launch {
                kotlinx.coroutines.delay(1200)
                service?.setCrossfade(0f)
                _ui.update { it.copy(crossfade = 0f) }
            }
        }
    }

    fun next() {
        // Shuffle needs at least two tracks in the active queue; otherwise the service picks the
        // next track.
        if (_ui.value.shuffle && activeQueueTracks().size > 1) shufflePlay() else service?.next()
    }

    fun previous() = service?.previous()

    fun stopMusic() = service?.stopMusic()

    fun connect() {
        val ui = _ui.value
        // Nothing happens without an active profile.
        val profile = ui.activeProfile ?: return
        // Host and password are both required; otherwise the state shows ERROR.
        if (profile.host.isBlank() || profile.password.isBlank()) {
            _ui.update { it.copy(connection = CastConnectionState.ERROR, error = "Host ve sifre gerekli") }
            return
        }
        // Lite streams at most 128 kbps, e.g. 320 becomes 128; the stored profile is not changed.
        val effective = if (ui.isPro) profile else profile.copy(bitrateKbps = profile.bitrateKbps.coerceAtMost(128))
        _ui.update { it.copy(speaking = false) }
        // Binding is asynchronous, so on a first call every call below is a no-op while it is null.
        ensureService()
        service?.setSpeaking(false)
        service?.connect(effective)
    }

    /**
     * Talk is closed before the stream stops.
     */
    fun disconnect() {
        _ui.update { it.copy(speaking = false) }
        service?.setSpeaking(false)
        service?.disconnect()
    }

    /**
     * Failures leave the plan info empty.
     */
    private fun loadMp3PlanInfo() {
        viewModelScope.launch {
            CastMp3Api.banks().onSuccess { (plan, _, plans) ->
                _ui.update {
                    it.copy(
                        mp3UpgradePlans = plans,
                        mp3PlanPrice = "${plan.price.toInt()} TL / ${plan.days} gun · gunluk ${plan.dailyLimit}",
                    )
                }
            }
        }
    }

    /**
     * verbose is set right after login to show a login message.
     */
    internal fun applyMp3Account(acc: CastMp3Api.Account, verbose: Boolean = false) {
        val pro = acc.toProFlag()
        _ui.update { s ->
            s.copy(
                mp3Email = acc.email.ifBlank { s.mp3Email },
                mp3Active = acc.active,
                mp3Status = acc.status,
                mp3Expires = acc.expiresAt ?: "",
                mp3DaysLeft = acc.daysLeft,
                mp3Today = acc.todayUsed,
                mp3Limit = if (acc.downloadLimit > 0) acc.downloadLimit else acc.dailyLimit,
                mp3PlanName = acc.planName,
                mp3PlanSlug = acc.planSlug,
                mp3NeedsRenew = acc.needsRenew,
                mp3Message = when {
                    // Checked in order: after login the message reports login, otherwise the
                    // renewal warning comes before the plain active text.
                    verbose && acc.active -> "Giris basarili · ${acc.planName.ifBlank { if (pro) "Pro" else "Lite" }}"
                    verbose -> "Giris basarili · paket onay bekleniyor"
                    acc.active && acc.needsRenew -> "${acc.planName} ${acc.daysLeft} gun icinde bitiyor — yenileyin"
                    acc.active -> "Paket aktif · ${acc.planName}"
                    else -> "Odeme onay bekleniyor / suresi dolmus"
                },
                analyticsLive = acc.analyticsLive,
                analyticsDownloadsToday = acc.analyticsDownloadsToday,
                isPro = pro,
                freePlayLimit = if (acc.youtubeLimit > 0) acc.youtubeLimit else s.youtubeDailyLimit(),
                freePlaysLeft = (acc.youtubeLimit - acc.youtubeUsed).coerceAtLeast(0)
                    .takeIf { acc.youtubeLimit > 0 } ?: s.freePlaysLeft,
            )
        }
    }

    /**
     * Does nothing without a session; the session is read at call time and passed to the String
     * overload.
     */
    fun refreshMp3Status() {
        val session = _ui.value.mp3Session
        if (session.isBlank()) return
        viewModelScope.launch { refreshMp3Status(session) }
    }

    fun mp3RequestCode(email: String, purchase: Boolean = false) {
        viewModelScope.launch {
            _ui.update {
                // Clears mp3OtpSent so a previous code-entry step is hidden until this request
                // succeeds.
                it.copy(mp3Busy = true, statusMessage = "Kod gonderiliyor...", mp3OtpSent = false)
            }
            // The purpose is "purchase" or "login".
            CastMp3Api.requestOtp(email.trim(), if (purchase) "purchase" else "login")
                .onSuccess {
                    _ui.update {
                        it.copy(
                            mp3Busy = false,
                            mp3Email = email.trim(),
                            mp3OtpSent = true,
                            statusMessage = "Kod e-postaniza gonderildi. Asagidan dogrulayin."
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(mp3Busy = false, mp3OtpSent = false, statusMessage = e.message ?: "Kod gonderilemedi")
                    }
                }
        }
    }

    fun mp3VerifyCode(email: String, code: String, purchase: Boolean = false, planSlug: String? = null) {
        viewModelScope.launch {
            _ui.update { it.copy(mp3Busy = true, statusMessage = "Dogrulaniyor...") }
            CastMp3Api.verifyOtp(email.trim(), code.trim(), if (purchase) "purchase" else "login")
                .onSuccess { (session, account) ->
                    repo.setMp3Auth(session, account.email.ifBlank { email.trim() })
                    _ui.update {
                        it.copy(
                            mp3Busy = false,
                            mp3OtpSent = false,
                            mp3Session = session,
                            mp3Email = account.email.ifBlank { email.trim() }
                        )
                    }
                    applyMp3Account(account, verbose = true)
                    // Relies on the update above having already stored the session in the UI
                    // state, because mp3StartPurchase and refreshMp3Status read it from there and
                    // send no request if it is blank.
                    if (purchase && !account.active) {
                        mp3StartPurchase(planSlug)
                    } else {
                        refreshMp3Status()
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(mp3Busy = false, statusMessage = e.message ?: "Kod hatali")
                    }
                }
        }
    }

    /**
     * Needs a verified session; a null planSlug is passed on as is.
     */
    fun mp3StartPurchase(planSlug: String? = null) {
        val session = _ui.value.mp3Session
        if (session.isBlank()) {
            _ui.update { it.copy(statusMessage = "Once e-posta kodunu dogrulayin") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(mp3Busy = true) }
            CastMp3Api.purchaseStart(session, planSlug)
                .onSuccess { p ->
                    _ui.update {
                        it.copy(
                            mp3Busy = false,
                            mp3Purchase = p,
                            statusMessage = "Havale referansi hazir · ${p.planName}"
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(mp3Busy = false, statusMessage = e.message ?: "Siparis hatasi")
                    }
                }
        }
    }


    /** Ödeme bildirimini gönderir; referansı ve WhatsApp bağlantısını günceller. */
    fun mp3MarkPaid() {
        val sess = _ui.value.mp3Session
        if (sess.isBlank()) return
        viewModelScope.launch {
            _ui.update { it.copy(mp3Busy = true, mp3Message = "Bildirim gonderiliyor...") }
            CastMp3Api.purchaseMark(sess).fold(
                onSuccess = { (ref, wa) ->
                    val current = _ui.value.mp3Purchase
                    _ui.update { prev ->
                        val merged = current?.let { p ->
                            p.copy(
                                reference = ref.ifBlank { p.reference },
                                waLink = wa.ifBlank { p.waLink },
                            )
                        }
                        prev.copy(
                            mp3Purchase = merged,
                            mp3Busy = false,
                            mp3Message = "Dekontu WhatsApp ile gonderin. Ref: $ref",
                        )
                    }
                },
                onFailure = { e -> _ui.update { it.copy(mp3Busy = false, mp3Message = e.message ?: "Hata") } },
            )
        }
    }

    /**
     * Explicit search, so a link is played rather than searched.
     */
    fun mp3Search(query: String) = youtubeSearch(query, false)

    fun clearSongSearch() {
        _ui.update { it.copy(
            mp3Hits = emptyList(),
            mp3Message = if (it.mp3Message.contains("Araniyor", true) ||
                it.mp3Message.contains("oneri", true)) "" else it.mp3Message,
            ytQuery = "",
            ytMessage = "",
        ) }
    }

    /** MP3 indir → Download/IRCMedia'a kaydet. */
    fun mp3Download(hit: CastMp3Api.SearchHit) {
        // Both values are read before the coroutine; a blank session does nothing.
        val sess = _ui.value.mp3Session
        val uri  = _ui.value.musicTreeUri
        if (sess.isBlank()) return
        viewModelScope.launch {
            _ui.update { it.copy(mp3Busy = true, mp3Message = "Indiriliyor: ${hit.title}") }
            CastMp3Api.download(sess, hit.url, hit.title).fold(
                onSuccess = { (fileUrl, name) ->
                    val ctx = getApplication<Application>()
                    SafDownload.saveToTree(ctx, uri, fileUrl, name).fold(
                        onSuccess = {
                            _ui.update { it.copy(mp3Busy = false,
                                mp3Message = if (uri.isBlank()) "Indirilenler/IRCMedia klasorune kaydedildi: $name" else "Kaydedildi (klasor + Indirilenler): $name") }
                            refreshMusicLibrary()
                            refreshMp3Status()
                        },
                        onFailure = { e -> _ui.update { it.copy(mp3Busy = false, mp3Message = "Indirme kayit hatasi: ${e.message}") }
                        refreshMp3Status() },
                    )
                },
                onFailure = { e -> _ui.update { it.copy(mp3Busy = false, mp3Message = e.message ?: "Indirme hatasi") } },
            )
        }
    }

    /**
     * Like returnToLite but keeps statusMessage, ytMessage and the upsell as they are.
     */
    fun mp3Logout() {
        viewModelScope.launch {
            repo.clearMp3Auth()
            _ui.update { it.copy(
                mp3Session = "",
                mp3Email = "",
                mp3PlanName = "",
                mp3PlanSlug = "",
                isPro = false,
                mp3Message = "Cikis yapildi \u2014 Lite moda donuldu",
                mp3Hits = emptyList(),
                mp3Purchase = null,
            ) }
        }
    }

    override fun onCleared() {
        // Unbinding a connection that was never bound throws, which is caught here.
        try { getApplication<Application>().unbindService(conn) } catch (_: Exception) {}
        super.onCleared()
    }
}
