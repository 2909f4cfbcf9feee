/*
 * Mixes microphone, two music decks and one-shot effects into 16-bit stereo PCM and encodes it to
 * MP3 in 1152-frame blocks. The MP3 is either written to a stream server or, in local demo mode,
 * discarded while the mix plays through an AudioTrack. connect and connectLocalDemo build the
 * pipeline on an IO coroutine. The mix loop then paces itself to real time and feeds the encoder,
 * monitor and optional WAV aircheck until the volatile live flags drop. A watchdog compares
 * lastWriteOkMs, refreshed by the encoder callback, against a 20 s limit and hands stalls to
 * scheduleReconnect, which retries with growing delays. Decoders fill per-deck mixer buffers and
 * report track ends: an end on deck A advances the queue, and an end on deck B clears that deck.
 */
package com.obrifen.cast.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.net.Uri
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.data.ServerProfile
import com.obrifen.cast.encoder.Mp3Encoder
import com.obrifen.cast.stream.StreamSourceClient
import java.util.Arrays
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Yayın motoru:
 * - Mikrofon + iki çalar (A/B) + SFX karıştırılır, MP3'e kodlanıp sunucuya gönderilir.
 * - A/B arası crossfade; jingle B çalarında çalar.
 * - Yerel demo modu: mix sunucusuz olarak hoparlörden dinletilir.
 * - Watchdog ve otomatik yeniden bağlanma.
 */
class CastEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onState: (State) -> Unit,
    private val onEvent: (String) -> Unit = {}
) {
    // Snapshot passed to onState. emitState fills every field from the engine, but several paths
    // build it directly with only message, error or reconnectAttempt, so the other fields fall
    // back to their defaults (live false, queueIndexA -1).
    data class State(
        val live: Boolean = false,
        val message: String = "",
        val trackTitle: String = "",
        val musicPlaying: Boolean = false,
        val error: String? = null,
        val peakMic: Float = 0f,
        val peakMusic: Float = 0f,
        val reconnectAttempt: Int = 0,
        val crossfade: Float = 0f,
        val deckATitle: String = "",
        val deckBTitle: String = "",
        val queueIndexA: Int = -1
    )

    // Shared by the mixer, decoders, mic, encoder, monitor and aircheck. It also sizes the mix
    // buffer and sets the frame period: 1152 / 44100 ≈ 26.1 ms.
    private val sampleRate = 44100
    private val mixer = AudioMixer(sampleRate)
    private val client = StreamSourceClient()

    // Created by each pipeline start and released only in teardownPipeline. The mix loop receives
    // it as a parameter rather than reading this field.
    private var encoder: Mp3Encoder? = null
    private var mixJob: Job? = null
    private var watchdogJob: Job? = null
    private var reconnectJob: Job? = null

    // True from connect or connectLocalDemo until disconnect, or until reconnecting gives up. The
    // mix loop, watchdog, reconnect loop and ensureMicRunning all stop or refuse work once it is
    // false.
    @Volatile
    private var wantLive = false

    // Selects the speaker-monitor pipeline. The watchdog and scheduleReconnect do nothing while it
    // is true.
    @Volatile
    private var localDemo = false

    val isLocalDemo: Boolean get() = localDemo

    private var mic: MicCapture? = null

    // Set by startMicAndMix and cleared in teardownPipeline. ensureMicRunning requires it, so the
    // mic can only start while a pipeline exists.
    @Volatile private var micPcmSink: ((ByteArray, Int) -> Unit)? = null

    internal var musicA: MusicDecoder? = null
    internal var musicB: MusicDecoder? = null
    private var profile: ServerProfile? = null

    private var queue: List<MusicTrack> = emptyList()
    // Deck indices into queue, where -1 means the deck shows no queue entry. Only playRemoteUrl
    // remaps them when the list changes.
    private var queueIndexA = -1
    internal var queueIndexB = -1

    // Mirrored into mixer.crossfade. This copy is kept for reporting in State and for the jingle
    // threshold check.
    @Volatile private var crossfade = 0f

    // Refreshed after every encoder output and at each successful (re)connect. The watchdog treats
    // a gap of more than 20 s as a stalled stream.
    @Volatile private var lastWriteOkMs = 0L

    // Values pass to the mixer unclamped, unlike setBassBoost.
    fun setGains(micGain: Float, musicGain: Float, ducking: Float) {
        mixer.micGain = micGain
        mixer.musicGain = musicGain
        mixer.duckingRatio = ducking
    }

    /** Bass boost 0..1 */
    fun setBassBoost(v: Float) { mixer.bassBoost = v.coerceIn(0f, 1f) }

    private var monitor: AudioTrack? = null
    private var aircheck: WavAircheck? = null
    @Volatile private var aircheckWanted = false

    // Locks the engine because the mix loop creates and writes the aircheck under the same
    // monitor. Turning it off finishes the file. Turning it on while not live only records the
    // wish, and the mix loop opens the file on its first frame once live.
    fun setAircheck(on: Boolean) = synchronized(this) {
        aircheckWanted = on
        if (!on) {
            val uri = aircheck?.finishToDownloads()
            aircheck = null
            if (uri != null) onEvent("Aircheck kaydedildi (Indirilenler/IRCMedia-Aircheck)")
        } else if (wantLive && aircheck == null) {
            val w = WavAircheck(context, sampleRate)
            if (w.start()) { aircheck = w; onEvent("Aircheck kaydi basladi") }
            else { aircheckWanted = false; onEvent("Aircheck baslatilamadi") }
        }
    }

    // ---- Müzik ----

    /** Uzak URL'yi (genelde YouTube) hemen çal ve kuyruğun başına al. */
    fun playRemoteUrl(url: String, title: String) {
        val track = MusicTrack(url, title, "YT · $title")
        // Deck B's track is captured before the queue is rebuilt. Example: [X,Y,Z] with B on Z (2)
        // becomes [U,X,Y,Z], so B moves to 3. If U's uri equals X's, X is dropped and B moves to
        // 2.
        val deckB = queue.getOrNull(queueIndexB)
        queue = listOf(track) + queue.filter { it.uri != url }
        queueIndexA = 0
        // Deck B keeps pointing at the track it plays, wherever the shift moved it.
        queueIndexB = deckB?.let { b -> queue.indexOfFirst { it.uri == b.uri } } ?: -1
        startDeck(0, track)
        onEvent("Cal-dinlet: $title")
    }

    /** Crossfade 0 = sadece A, 1 = sadece B */
    fun setCrossfade(v: Float) {
        // Clamped to 0..1. emitMeters only publishes while the engine is live.
        crossfade = v.coerceIn(0f, 1f)
        mixer.crossfade = crossfade
        emitMeters()
    }

    /** Anons: açıkken mikrofonu başlatır (zorla susturulmamışsa), kapalıyken mikrofonu durdurur. */
    fun setSpeaking(on: Boolean) {
        // Mic capture starts only on demand. Turning speaking off, or a forced mute, drops the mic
        // audio already buffered and stops capture.
        mixer.speaking = on
        if (on && !mixer.forceMuteMic) {
            ensureMicRunning()
        } else {
            try { mixer.clearMic() } catch (_: Exception) {}
            stopMicCapture()
        }
    }

    /** Telefon çağrısı sırasında mikrofonu tamamen sustur. */
    fun setMicSilencedForCall(silenced: Boolean) {
        // Only flips the flag. A running capture keeps going, but micPcmSink checks this flag and
        // discards its data.
        mixer.forceMuteMic = silenced
    }

    fun setQueue(tracks: List<MusicTrack>, startIndex: Int = 0) {
        queue = tracks
        // Clamped to -1..lastIndex, so an empty list yields -1. No playback is started, and
        // queueIndexB is left as it was.
        queueIndexA = startIndex.coerceIn(-1, tracks.lastIndex)
    }

    fun playIndex(index: Int) = playDeckA(index)

    fun playDeckA(index: Int) {
        if (index !in queue.indices) return
        queueIndexA = index
        startDeck(0, queue[index])
    }

    fun playDeckB(index: Int) {
        if (index !in queue.indices) return
        queueIndexB = index
        startDeck(1, queue[index])
    }

    fun playJingle(index: Int) {
        if (index !in queue.indices) return
        queueIndexB = index
        startDeck(1, queue[index])
        // Raises the crossfade so deck B is audible, but only when it sits below 0.35. A higher
        // setting is left alone.
        if (crossfade < 0.35f) setCrossfade(0.45f)
        onEvent("Jingle: ${queue[index].title}")
    }

    fun nextTrack() {
        if (queue.isEmpty()) return
        // Wraps around: with 3 tracks, index 2 goes to 0, and the unset value -1 goes to 0.
        queueIndexA = (queueIndexA + 1) % queue.size
        startDeck(0, queue[queueIndexA])
    }

    fun previousTrack() {
        if (queue.isEmpty()) return
        // From 0 or -1 this wraps to the last entry.
        queueIndexA = if (queueIndexA <= 0) queue.lastIndex else queueIndexA - 1
        startDeck(0, queue[queueIndexA])
    }

    fun stopMusic() {
        // Both indices drop to -1, so the deck titles and trackTitle become empty in the emitted
        // state.
        musicA?.stop(); musicA = null
        musicB?.stop(); musicB = null
        queueIndexA = -1
        queueIndexB = -1
        emitState(musicPlaying = false)
    }

    // ---- Örtü sesleri (müziğin üzeri) ----

    fun triggerSfx(kind: SfxKind) {
        // Renders the effect fresh on every trigger and pushes the whole array length as its
        // count.
        val data = SoundFx.render(kind, sampleRate)
        mixer.pushSfx(data, data.size)
        onEvent("Efekt: ${kind.name.lowercase()}")
    }

    // ---- Yayın yaşam döngüsü ----

    fun connect(profile: ServerProfile) {
        // The profile is stored so scheduleReconnect can reuse it. Older watchdog and reconnect
        // jobs are cancelled before the new attempt runs.
        this.profile = profile
        wantLive = true
        localDemo = false
        // Yayın başlarken eski anons/mikrofon durumu temizlenir.
        mixer.speaking = false
        mixer.clearMic()
        reconnectJob?.cancel()
        watchdogJob?.cancel()

        scope.launch(Dispatchers.IO) {
            try {
                onEvent("Baglanti baslatildi (${profile.type.label()})")
                onState(State(message = "Baglaniyor..."))
                startPipeline(profile)
                // Restarts the watchdog's 20 s window from this connect rather than from an
                // earlier session.
                lastWriteOkMs = System.currentTimeMillis()
                onEvent("CANLI — ${profile.host}:${profile.port}")
                emitState(live = true, message = "CANLI")
                startWatchdog()
            } catch (e: Exception) {
                teardownPipeline()
                onEvent("Baglanti hatasi: ${e.message}")
                onState(State(message = "Hata", error = e.message))
                // wantLive is checked again here because disconnect may have cleared it while the
                // connection attempt was in progress.
                if (wantLive) scheduleReconnect()
            }
        }
    }

    /**
     * Sunucuya bağlanmadan mixi yerel hoparlörde dinletir; kodlanan MP3 hiçbir yere gönderilmez.
     */
    fun connectLocalDemo(bitrateKbps: Int = 128) {
        // With profile null, a reconnect loop would exit at its first pass. No watchdog is started
        // for demo mode.
        profile = null
        wantLive = true
        localDemo = true
        reconnectJob?.cancel()
        watchdogJob?.cancel()
        scope.launch(Dispatchers.IO) {
            try {
                onEvent("Yerel demo basladi (kulaklik/hoparlorde duyulur)")
                onState(State(message = "Demo hazirlaniyor..."))
                startLocalPipeline(bitrateKbps)
                lastWriteOkMs = System.currentTimeMillis()
                onEvent("CANLI (yerel demo) — mix hoparlorden")
                emitState(live = true, message = "CANLI (Demo)")
            } catch (e: Exception) {
                teardownPipeline()
                localDemo = false
                onEvent("Demo hatasi: ${e.message}")
                onState(State(message = "Hata", error = e.message))
            }
        }
    }

    // Flags are cleared first so the mix, watchdog and reconnect loops exit at their next check.
    // Teardown runs on IO because it blocks while joining the mix job.
    fun disconnect() {
        wantLive = false
        localDemo = false
        reconnectJob?.cancel()
        watchdogJob?.cancel()
        scope.launch(Dispatchers.IO) {
            teardownPipeline()
            onEvent("Yayin durduruldu")
            onState(State(message = "Durduruldu"))
        }
    }

    private fun isLiveNow(): Boolean = client.isConnected || localDemo

    private fun liveLabel(): String = when {
        localDemo -> "CANLI (Demo)"
        client.isConnected -> "CANLI"
        else -> "Hazir"
    }

    // Joins both deck titles when both are set; otherwise returns whichever is non-blank, which
    // may be empty.
    private fun currentTitle(): String {
        val a = queue.getOrNull(queueIndexA)?.title.orEmpty()
        val b = queue.getOrNull(queueIndexB)?.title.orEmpty()
        return when {
            a.isNotBlank() && b.isNotBlank() -> "$a  |  $b"
            a.isNotBlank() -> a
            else -> b
        }
    }

    // Each parameter defaults to the engine's current state, so callers override only what
    // differs.
    private fun emitState(
        live: Boolean = isLiveNow(),
        message: String = liveLabel(),
        /** Gerçekten bir dekoder çalıyor olmalı — yalnız örtü sesiyle true kalmasın. */
        musicPlaying: Boolean = (musicA != null || musicB != null),
        error: String? = null
    ) {
        onState(
            State(
                live = live,
                message = message,
                trackTitle = currentTitle(),
                musicPlaying = musicPlaying,
                error = error,
                peakMic = mixer.peakMic,
                peakMusic = mixer.peakMusic,
                crossfade = crossfade,
                deckATitle = queue.getOrNull(queueIndexA)?.title.orEmpty(),
                deckBTitle = queue.getOrNull(queueIndexB)?.title.orEmpty(),
                queueIndexA = queueIndexA
            )
        )
    }

    private fun emitMeters() {
        if (isLiveNow()) emitState()
    }

    // Each deck gets closures bound to its own mixer buffer. The free-space and unplayed counts
    // are passed to the decoder alongside the PCM callback.
    private fun startDeck(deck: Int, track: MusicTrack) {
        val onPcm: (ByteArray, Int) -> Unit = { pcm, frames ->
            if (deck == 0) mixer.pushMusicA(pcm, frames) else mixer.pushMusicB(pcm, frames)
        }
        val free = { if (deck == 0) mixer.musicFreeSpaceA() else mixer.musicFreeSpaceB() }
        val unplayed = { if (deck == 0) mixer.musicAvailableA() else mixer.musicAvailableB() }
        // A later track on the same deck has its own decoder; an end reported by this one is not
        // its end.
        var self: MusicDecoder? = null
        if (deck == 0) {
            musicA?.stop()
            musicA = MusicDecoder(
                context,
                sampleRate,
                onPcm,
                { scope.launch { if (musicA === self) nextTrack() } },
                { msg -> emitState(error = msg, musicPlaying = musicB != null) },
                free,
                unplayed
            ).also {
                self = it
                it.start(Uri.parse(track.uri))
            }
        } else {
            musicB?.stop()
            musicB = MusicDecoder(
                context,
                sampleRate,
                onPcm,
                {
                    // Deck B does not auto-advance. On its end the deck is cleared on the main
                    // thread, again only if this decoder is still the current one.
                    scope.launch(Dispatchers.Main) {
                        if (musicB !== self) return@launch
                        musicB = null
                        queueIndexB = -1
                        emitState()
                    }
                },
                { msg -> emitState(error = msg, musicPlaying = musicA != null) },
                free,
                unplayed
            ).also {
                self = it
                it.start(Uri.parse(track.uri))
            }
        }
        emitState(musicPlaying = true)
        // Metadata is sent only for deck A while connected to a server. It goes out on a daemon
        // thread so the caller never waits on the network, and any failure is ignored.
        if (client.isConnected && profile != null && deck == 0) {
            val p = profile ?: return
            thread(isDaemon = true, name = "meta") {
                try { StreamSourceClient.sendMetadata(p, track.title) } catch (_: Exception) {}
            }
        }
    }

    private fun startPipeline(profile: ServerProfile) {
        // keepMusic keeps both decks playing across reconnects. An exception from client.connect
        // propagates to connect or scheduleReconnect, which handle it.
        teardownPipeline(keepMusic = true)
        mixer.clear()
        localDemo = false
        stopMonitor()

        client.connect(profile)

        encoder = Mp3Encoder(sampleRate, profile.bitrateKbps) { mp3 ->
            client.writeAudio(mp3)
            // Set only after writeAudio returns, so a blocked write lets the watchdog's timer run
            // out.
            lastWriteOkMs = System.currentTimeMillis()
        }.also { it.start() }

        // Mic mixere akar; döngü yayına yazar, hoparlör izlemesi kapalıdır.
        startMicAndMix(encoder ?: return, requireRemote = true, withMonitor = false)
    }

    /** Sunucu yok: MP3 kodlanır ama gönderilmez, mix yerel hoparlörden çalar. */
    private fun startLocalPipeline(bitrateKbps: Int) {
        teardownPipeline(keepMusic = true)
        mixer.clear()
        localDemo = true
        startMonitor()
        // Bitrate is clamped to 32..320. The MP3 output is dropped, but each block still refreshes
        // lastWriteOkMs.
        encoder = Mp3Encoder(sampleRate, bitrateKbps.coerceIn(32, 320)) { _ ->
            lastWriteOkMs = System.currentTimeMillis()
        }.also { it.start() }
        startMicAndMix(encoder ?: return, requireRemote = false, withMonitor = true)
    }

    private fun startMonitor() {
        stopMonitor()
        // The minimum is raised to at least 44100 bytes, about 0.25 s of 16-bit stereo at 4 bytes
        // per frame. Times 4, the buffer is at least 176400 bytes, about 1 s.
        val min = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(sampleRate)
        monitor = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(min * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }
    }

    private fun stopMonitor() {
        try { monitor?.stop() } catch (_: Exception) {}
        try { monitor?.release() } catch (_: Exception) {}
        monitor = null
    }

    // Any existing capture is stopped so a later ensureMicRunning builds one with the new sink.
    // Remote mode runs only while the client stays connected; demo mode runs only while localDemo
    // holds.
    private fun startMicAndMix(enc: Mp3Encoder, requireRemote: Boolean, withMonitor: Boolean) {
        mixer.speaking = false
        stopMicCapture()

        // Mikrofon verisi yalnız konuşma açıkken ve zorla susturulmamışken mixere gider.
        micPcmSink = { pcm, frames -> if (mixer.speaking && !mixer.forceMuteMic) mixer.pushMic(pcm, frames) }

        mixJob = scope.launch(Dispatchers.IO) {
            // Holds 44100 shorts, well above one 1152-frame stereo block of 2304 shorts.
            val buf = ShortArray(sampleRate)
            // 1e9 × 1152 / 44100 = 26,122,448 ns, about 26.1 ms per block.
            val periodNs = 1_000_000_000L * 1152 / sampleRate
            var nextTime = System.nanoTime()
            val frameSamples = 1152 * 2
            // İlk müzik geldiğinde, tampon yarım saniyelik dolana kadar her turda kısa beklenir.
            var primed = false
            var tick = 0

            loop@ while (isActive &&
                wantLive &&
                (!requireRemote || client.isConnected) &&
                (requireRemote || localDemo)
            ) {
                // Once any music is buffered, each turn waits 8 ms until decks A and B together
                // report at least sampleRate available; mixing continues on every turn meanwhile.
                // After primed is set, this check never runs again.
                if (!primed && (mixer.musicAvailableA() + mixer.musicAvailableB()) > 0) {
                    if (mixer.musicAvailableA() + mixer.musicAvailableB() < sampleRate) {
                        delay(8)
                    } else {
                        primed = true
                    }
                }

                // Karışım verisi yoksa sessizlik gönderilir.
                val frames = mixer.mixStereoFrames(buf, 1152)
                // When nothing mixed, 2304 shorts are zeroed and encoded as 1152 silent frames, so
                // the encoder keeps producing output.
                val actual = if (frames > 0) frames else run {
                    Arrays.fill(buf, 0, frameSamples, 0.toShort())
                    1152
                }
                try {
                    enc.encodePcmStereo(buf, actual)
                    // The count is in shorts: interleaved stereo needs two per frame.
                    if (withMonitor) monitor?.write(buf, 0, actual * 2)
                    // Uses the same lock as setAircheck. The file is opened here when aircheck was
                    // requested before going live; if it fails to start, the request is dropped.
                    if (aircheckWanted) synchronized(this@CastEngine) {
                        if (aircheck == null) {
                            val w = WavAircheck(context, sampleRate)
                            if (w.start()) aircheck = w else aircheckWanted = false
                        }
                        aircheck?.writeStereo(buf, actual)
                    }
                } catch (e: Exception) {
                    // Only remote mode schedules a reconnect. In demo mode the loop simply ends.
                    onEvent("Akis koptu: ${e.message}")
                    onState(State(message = "Kopru koptu", error = e.message))
                    if (wantLive && requireRemote) scheduleReconnect()
                    break@loop
                }

                tick++
                if (tick % 8 == 0) emitState(live = true, message = liveLabel())

                // Kare süresine göre tempo tutulur; çok geride kalınırsa zamanlama sıfırlanır.
                nextTime += periodNs
                val sleepNs = nextTime - System.nanoTime()
                // Sleeps only when more than 1 ms ahead, truncated to whole ms. When more than 3
                // periods behind (about 78 ms), the schedule resets to now instead of bursting
                // blocks to catch up.
                if (sleepNs > 1_000_000) {
                    delay(sleepNs / 1_000_000L)
                } else if (sleepNs < -periodNs * 3) {
                    nextTime = System.nanoTime()
                }
            }
        }
    }

    // Does nothing if the mic is already running, the engine is not live, or no sink exists. If
    // start fails, the failure is reported and mic stays null, so a later call retries.
    private fun ensureMicRunning() {
        if (mic != null) return
        if (!wantLive) return
        val sink = micPcmSink ?: return
        try {
            mic = MicCapture(sampleRate, sink).also { it.start() }
            onEvent("Mikrofon acik (basili/kilit)")
        } catch (e: Exception) {
            onEvent("Mikrofon yok/izin yok: ${e.message}")
            mic = null
        }
    }

    private fun stopMicCapture() {
        try { mic?.stop() } catch (_: Exception) {}
        mic = null
    }

    private fun teardownPipeline(keepMusic: Boolean = false) {
        // The loop's current frame finishes before the encoder, monitor and aircheck it uses go.
        mixJob?.let { runBlocking { it.cancelAndJoin() } }
        mixJob = null
        // Flush runs before stop so the last buffered MP3 is emitted while the client is still
        // connected; client.disconnect comes later.
        try { encoder?.flush() } catch (_: Exception) {}
        encoder?.stop()
        encoder = null

        mixer.speaking = false
        stopMicCapture()
        micPcmSink = null
        // Pipeline restarts pass keepMusic so the decks and localDemo survive a reconnect.
        if (!keepMusic) {
            musicA?.stop(); musicA = null
            musicB?.stop(); musicB = null
        }
        client.disconnect()
        stopMonitor()
        // Finished under the engine lock, matching setAircheck and the mix loop.
        synchronized(this) {
            aircheck?.let { w ->
                val u = w.finishToDownloads(); aircheck = null
                if (u != null) onEvent("Aircheck kaydedildi")
            }
        }
        mixer.clear()
        if (!keepMusic) localDemo = false
    }

    // Checks every 5 s. A write gap over 20 s or a dropped client hands off to scheduleReconnect
    // and ends this loop; a successful reconnect starts a new watchdog.
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch(Dispatchers.IO) {
            while (isActive && wantLive && !localDemo) {
                delay(5000)
                if (!wantLive || localDemo) break
                val stuck = System.currentTimeMillis() - lastWriteOkMs > 20_000
                if (stuck || !client.isConnected) {
                    onEvent("Watchdog: baglanti yenilenecek")
                    scheduleReconnect()
                    break
                }
            }
        }
    }

    // At most one reconnect job runs at a time. The delays are 2.5, 5, 7.5, 10, 12.5, then 15 s
    // capped, so eight attempts wait 82.5 s in total before the engine gives up.
    private fun scheduleReconnect() {
        if (!wantLive || localDemo) return
        if (reconnectJob?.isActive == true) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch(Dispatchers.IO) {
            var attempt = 0
            while (wantLive && isActive && !localDemo) {
                attempt++
                val delayMs = minOf(2500L * attempt, 15_000L)
                onEvent("Yeniden baglanti #$attempt (${delayMs}ms)")
                onState(State(message = "Yeniden baglaniyor ($attempt)...", reconnectAttempt = attempt))
                delay(delayMs)
                val p = profile ?: break
                try {
                    startPipeline(p)
                    lastWriteOkMs = System.currentTimeMillis()
                    onEvent("Yeniden baglandi")
                    // Yeniden bağlanınca kısa bir bip çalınır.
                    try {
                        // A short acknowledgement tone on the music stream at volume 60, released
                        // after 200 ms. A failure here is swallowed so it cannot undo the
                        // reconnect.
                        val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 60)
                        tg.startTone(ToneGenerator.TONE_PROP_ACK, 180)
                        delay(200)
                        try { tg.release() } catch (_: Exception) {}
                    } catch (_: Exception) {}
                    emitState(live = true, message = "CANLI")
                    startWatchdog()
                    break
                } catch (e: Exception) {
                    onEvent("Yeniden baglanti basarisiz: ${e.message}")
                    onState(State(message = "Yeniden denenecek", error = e.message, reconnectAttempt = attempt))
                    if (attempt >= 8) {
                        onEvent("Cok fazla yeniden baglanti — durduruldu")
                        // Clearing wantLive stops the mix, watchdog and reconnect loops, and makes
                        // a later connect necessary to go live again.
                        wantLive = false
                        teardownPipeline() // nothing drains the decks any more
                        onState(State(message = "Baglanti kurulamadi", error = e.message))
                        break
                    }
                }
            }
        }
    }
}
