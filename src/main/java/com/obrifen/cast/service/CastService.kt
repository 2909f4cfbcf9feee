/*
 * Foreground service that owns the single CastEngine, promoted to the foreground in onCreate.
 * Clients bind through LocalBinder, send commands through the forwarding methods at the end, and
 * observe the read-only StateFlows. The engine reports each State to onEngineState, which tells
 * full updates from bare ones, updates the flows, and refreshes the notification and widget only
 * when the shown (live, track, message) triple changes. The engine's second callback appends to
 * history, which keeps the last 50 events.
 */
package com.obrifen.cast.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.obrifen.cast.MainActivity
import com.obrifen.cast.R
import com.obrifen.cast.audio.CastEngine
import com.obrifen.cast.audio.SfxKind
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.ConnectionEvent
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.data.ServerProfile
import com.obrifen.cast.widget.NowPlayingWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Yayini tasiyan on plan servisi: tek CastEngine'i barindirir, durumunu akislarla yayar. */
class CastService : Service() {
    /**
     * In-process binder. service returns the outer instance, so bound callers call its methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: CastService get() = this@CastService
    }

    private val binder = LocalBinder()
    /**
     * The engine runs on this scope. SupervisorJob stops one failing child from cancelling the
     * rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var engine: CastEngine

    /**
     * Cleared in onDestroy so that late engine callbacks stop posting notifications. The widget
     * push still runs.
     */
    @Volatile private var alive = true
    /**
     * The last triple published to the notification and widget. While it is null, notification()
     * shows the idle text.
     */
    private var shown: Triple<Boolean, String, String>? = null

    private val _connection = MutableStateFlow(CastConnectionState.IDLE)
    private val _message = MutableStateFlow("Hazir")
    private val _error = MutableStateFlow<String?>(null)
    private val _peakMic = MutableStateFlow(0f)
    private val _peakMusic = MutableStateFlow(0f)
    private val _track = MutableStateFlow("")
    private val _musicPlaying = MutableStateFlow(false)
    private val _history = MutableStateFlow<List<ConnectionEvent>>(emptyList())
    private val _decks = MutableStateFlow("" to "")
    /**
     * Stays -1 until the first full state supplies queueIndexA.
     */
    private val _queueIndex = MutableStateFlow(-1)
    val connection: StateFlow<CastConnectionState> = _connection
    val message: StateFlow<String> = _message
    val error: StateFlow<String?> = _error
    val peakMic: StateFlow<Float> = _peakMic
    val peakMusic: StateFlow<Float> = _peakMusic
    val track: StateFlow<String> = _track
    val musicPlaying: StateFlow<Boolean> = _musicPlaying
    val history: StateFlow<List<ConnectionEvent>> = _history
    val decks: StateFlow<Pair<String, String>> = _decks
    val queueIndex: StateFlow<Int> = _queueIndex

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel)).build()
        )
        // Promotes the service right away, before the engine exists.
        refreshForegroundType()
        engine = CastEngine(this, scope, ::onEngineState) { label ->
            _history.update { (it + ConnectionEvent(System.currentTimeMillis(), label)).takeLast(50) }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * START_NOT_STICKY: the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onDestroy() {
        alive = false
        // The engine is told to disconnect before the scope it runs on is cancelled.
        engine.disconnect()
        // disconnect() tears the pipeline down in a coroutine of this scope, so the scope is
        // cancelled only after that has had time to run.
        scope.launch(Dispatchers.IO) { delay(1500); scope.cancel() }
        super.onDestroy()
    }

    /** Mikrofon izni verildiyse MICROPHONE tipi de eklenir (API 30+). */
    fun refreshForegroundType() {
        // The microphone type is added only on API 30+ and with RECORD_AUDIO granted. Calling this
        // again after a grant re-promotes the service with both types.
        val mic = Build.VERSION.SDK_INT >= 30 && ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            (if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        ServiceCompat.startForeground(this, NOTE_ID, notification(), type)
    }

    // Only emitState() carries the whole picture (its message is "CANLI…" or "Hazir"); the other
    // emissions are bare State(message = …) whose track/playing fields are defaults, not facts.
    // "Hazir" while not live is a deck change with the stream down: it says nothing of the link.
    @Synchronized
    private fun onEngineState(s: CastEngine.State) {
        // Example: live = false with message "Hazir" is full and deckOnly, so track, decks and
        // queue index update but connection, message and error are left alone. A live "CANLI…"
        // state is full and updates everything.
        val full = s.message == "Hazir" || s.message.startsWith("CANLI")
        val deckOnly = !s.live && s.message == "Hazir"
        if (!deckOnly) {
            _connection.value = when {
                // Example: a bare state with live = false and an error sets ERROR and replaces the
                // message. A full non-live state sets IDLE even if it carries an error.
                s.live -> CastConnectionState.LIVE
                // A failure, or a reconnect loop running after one.
                !full && (s.error != null || s.reconnectAttempt > 0) -> CastConnectionState.ERROR
                else -> CastConnectionState.IDLE
            }
            _message.value = s.message
        }
        // A bare reconnect state or a deck change must not wipe the error.
        if (s.error != null || (full && !deckOnly)) _error.value = s.error
        // Meter peaks are taken from every state, bare ones included.
        _peakMic.value = s.peakMic
        _peakMusic.value = s.peakMusic
        if (full) {
            _track.value = s.trackTitle
            _musicPlaying.value = s.musicPlaying
            _decks.value = s.deckATitle to s.deckBTitle
            _queueIndex.value = s.queueIndexA
        }
        // Peaks are not part of the triple, so level changes never re-post the notification or
        // widget.
        val now = Triple(s.live, _track.value, _message.value)
        if (now == shown) return
        shown = now
        if (alive) getSystemService(NotificationManager::class.java)?.notify(NOTE_ID, notification())
        NowPlayingWidgetProvider.push(this, s.live, now.second, now.third)
    }

    private fun notification(): Notification {
        // Example: live with track "X" gives the live text + " — X". Idle with message "Hazir"
        // gives the idle text + " · Hazir".
        val (live, track, msg) = shown ?: Triple(false, "", "")
        val text = if (live) {
            getString(R.string.notification_live) + if (track.isBlank()) "" else " — $track"
        } else {
            getString(R.string.notification_idle) + if (msg.isBlank()) "" else " · $msg"
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. Request code 0 with
        // UPDATE_CURRENT reuses one intent for every rebuild.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    // ---- Komutlar (CastViewModel -> motor) ----
    fun connect(profile: ServerProfile) = engine.connect(profile)
    fun connectLocalDemo() = engine.connectLocalDemo()
    fun disconnect() = engine.disconnect()
    fun setSpeaking(on: Boolean) = engine.setSpeaking(on)
    fun setGains(micGain: Float, musicGain: Float, ducking: Float) = engine.setGains(micGain, musicGain, ducking)
    fun setCrossfade(v: Float) = engine.setCrossfade(v)
    fun setBassBoost(v: Float) = engine.setBassBoost(v)
    fun setAircheck(on: Boolean) = engine.setAircheck(on)
    fun setQueue(tracks: List<MusicTrack>, startIndex: Int = 0) = engine.setQueue(tracks, startIndex)
    fun playDeckA(index: Int) = engine.playDeckA(index)
    fun playDeckB(index: Int) = engine.playDeckB(index)
    fun playJingle(index: Int) = engine.playJingle(index)
    fun playRemoteUrl(url: String, title: String) = engine.playRemoteUrl(url, title)
    /**
     * next and previous map to the engine's nextTrack and previousTrack.
     */
    fun next() = engine.nextTrack()
    fun previous() = engine.previousTrack()
    fun stopMusic() = engine.stopMusic()
    fun triggerSfx(kind: SfxKind) = engine.triggerSfx(kind)

    private companion object {
        const val CHANNEL = "cast_live"
        // The same id is used by startForeground and by notify, so updates replace the foreground
        // notification instead of adding one.
        const val NOTE_ID = 1
    }
}
