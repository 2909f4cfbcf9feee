package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastMp3Api
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CastViewModel(app: Application) : AndroidViewModel(app) {
    private var service: CastService? = null
    private val _ui = MutableStateFlow(CastUiState())

    fun youtubePlay(queryOrUrl: String, titleHint: String) {
        val q = queryOrUrl.trim()
        if (q.isBlank()) {
            _ui.update { it.copy(youtubeStatus = "Sarki secin veya link yazin") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(youtubeQuery = q, youtubeBusy = true, youtubeStatus = "Ses hazirlaniyor...") }
            // A blank session is sent as null, so the API never receives an empty session string.
            val session = _ui.value.mp3Session.takeUnless { it.isBlank() }
            CastMp3Api.play(session, q, titleHint, deviceId()).onSuccess { result ->
                if (result.quotaExhausted || result.needsPro || result.playUrl.isBlank()) {
                    // A missing "left" count does not count as a quota hit. Only an explicit flag
                    // or a remaining count of zero or less does.
                    val quotaHit = result.quotaExhausted || result.left?.let { it <= 0 } == true
                    val msg = result.error.ifBlank {
                        if (quotaHit) "Gunluk YouTube limiti doldu. Paket / MP3 indirme sekmesine bakin."
                        else "Calma basarisiz \u2014 tekrar deneyin"
                    }
                    // Upsell cases replace the general status with a redirect notice. A missing
                    // "left" count is shown as 0 here.
                    _ui.update {
                        it.copy(
                            status = if (!quotaHit && !result.needsPro) msg else "Paketlere yonlendiriliyorsunuz",
                            youtubeBusy = false,
                            youtubeStatus = msg,
                            showPackageUpsell = quotaHit || result.needsPro,
                            freePlaysLeft = result.left ?: 0,
                            freePlayLimit = result.limit ?: it.youtubeDailyLimit()
                        )
                    }
                    return@onSuccess
                }
                ensureService()
                if (_ui.value.connection != CastConnectionState.LIVE) {
                    // Without a working server setup, connect() is not attempted and playback is
                    // abandoned.
                    if (!_ui.value.setupServerOk) {
                        _ui.update {
                            it.copy(
                                youtubeBusy = false,
                                youtubeStatus = "Once Sunucu ayarlayip Yayina basla, sonra dinlet"
                            )
                        }
                        return@onSuccess
                    }
                    _ui.update { it.copy(youtubeStatus = "Yayina baglaniliyor...") }
                    connect()
                    // Wait up to 10 s for the stream to go live
                    var waited = 0
                    // Polls every 250 ms for up to 10 000 ms, so at most 40 checks. The loop exits
                    // early as soon as the connection reports LIVE.
                    while (waited < 10000 && _ui.value.connection != CastConnectionState.LIVE) {
                        delay(250L)
                        waited += 250
                    }
                    // Checked again because the loop can also end by timing out, which does not
                    // mean the stream is live.
                    if (_ui.value.connection != CastConnectionState.LIVE) {
                        _ui.update {
                            it.copy(
                                youtubeBusy = false,
                                youtubeStatus = "Yayin baglantisi yok \u2014 Yayina basla sonra tekrar dene"
                            )
                        }
                        return@onSuccess
                    }
                }
                service?.playRemoteUrl(result.playUrl, result.title.ifBlank { titleHint })
                val leftNote = result.left?.let { " \u00b7 kalan $it" } ?: ""
                _ui.update {
                    it.copy(
                        nowPlaying = result.title.ifBlank { titleHint },
                        youtubeBusy = false,
                        youtubeStatus = "Yayinda: ${result.title}$leftNote",
                        showPackageUpsell = false,
                        freePlaysLeft = result.left ?: it.freePlaysLeft,
                        freePlayLimit = result.limit ?: it.freePlayLimit
                    )
                }
            }.onFailure { e ->
                val msg = e.message ?: "Calma hatasi"
                // The MP3 status is refreshed only when a session exists, since there is nothing
                // to refresh without one.
                if (_ui.value.mp3Session.isNotBlank()) {
                    refreshMp3Status()
                }
                _ui.update {
                    it.copy(
                        youtubeBusy = false,
                        youtubeStatus = msg,
                        showPackageUpsell = it.shouldForcePackageUpsell() &&
                            (msg.contains("Pro", ignoreCase = true) || msg.contains("paket", ignoreCase = true))
                    )
                }
            }
        }
    }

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
        // Indented by two spaces per level for readability. Only the listed fields are written for
        // each profile.
        return array.toString(2)
    }

    fun stopDemo() {
        _ui.update { it.copy(demoSecondsLeft = 0, demoRunning = false) }
        service?.disconnect()
    }

    internal fun applyGains() {
        val state = _ui.value
        // Muting sends zero gain but leaves micGain stored, so unmuting restores the previous
        // level.
        val mic = if (state.micMuted) 0.0f else state.micGain
        service?.setGains(mic, state.musicGain, state.duckingRatio)
    }

    fun setSpeaking(on: Boolean) {
        // While the lock is held, releasing is ignored. When muted, only turning speech on is
        // blocked, so turning it off still works.
        if (_ui.value.speakLocked && !on) return
        if (_ui.value.micMuted && on) return
        if (on && _ui.value.connection != CastConnectionState.LIVE) {
            _ui.update { it.copy(status = "Once yayina baslayin, sonra mikrofon") }
            return
        }
        _ui.update { it.copy(speaking = on) }
        service?.setSpeaking(on)
    }

    fun toggleSpeakLock() {
        if (_ui.value.micMuted) return
        if (_ui.value.connection != CastConnectionState.LIVE) {
            _ui.update { it.copy(status = "Once yayina baslayin, sonra mikrofon kilidi") }
            return
        }
        val locked = !_ui.value.speakLocked
        // Locking also turns speaking on, and unlocking turns it off, so the two flags never
        // disagree after a toggle.
        _ui.update { it.copy(speaking = locked, speakLocked = locked) }
        service?.setSpeaking(locked)
    }
}
