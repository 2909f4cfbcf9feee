package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────
//  ViewModel — CastService + yayın
// ─────────────────────────────────────────────────────────────────

class CastViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = CastRepository(app)
    private var service: CastService? = null

    private val _ui = MutableStateFlow(CastUiState())
    fun setSleepTimer(minutes: Int) {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMsg = "Uyku zamanlayici Pro ozelligi") }
            return
        }
        // Clamped to 0–180 minutes, so at most 10800 seconds; 45 gives 2700.
        val m = minutes.coerceIn(0, 180)
        _ui.update { it.copy(sleepMinutes = m, sleepRemainingSec = m * 60) }
        if (m <= 0) return
        viewModelScope.launch {
            // The loop also ends once sleepMinutes drops to 0, so a later call with 0 minutes
            // stops a countdown that is already running.
            while (_ui.value.sleepRemainingSec > 0 && _ui.value.sleepMinutes > 0) {
                delay(1000)
                // The value is re-read each tick and floored at zero, so an outside change to the
                // countdown is picked up.
                val left = (_ui.value.sleepRemainingSec - 1).coerceAtLeast(0)
                _ui.update { it.copy(sleepRemainingSec = left) }
                if (left == 0) { disconnect(); stopDemo(); _ui.update { it.copy(statusMsg = "Uyku zamanlayici: yayin durdu", sleepMinutes = 0) } }
            }
        }
    }

    fun toggleAircheck() {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(statusMsg = "Aircheck kaydi Pro ozelligi", proUpsell = true) }
            return
        }
        val on = !_ui.value.aircheckOn
        _ui.update { it.copy(aircheckOn = on, statusMsg = if (on) "Aircheck: yayin kaydi acik (Indirilenler)" else "Aircheck kapali") }
        ensureService()
        service?.setAircheck(on)
    }

    fun dismissProUpsell() { _ui.update { it.copy(proUpsell = false) } }

    fun returnToLite() {
        viewModelScope.launch {
            repo.clearMp3Auth()
            _ui.update {
                it.copy(
                    statusMsg = "Lite", mp3Username = "", mp3Password = "", isPro = false,
                    relayCode = "", mp3LoggedIn = false,
                    accountMsg = "Lite moda donuldu", myServers = emptyList(), proExpiry = null,
                    multiServer = false, customServer = false,
                    ytStatus = "", proUpsell = false,
                )
            }
        }
    }

    private fun deviceId(): String = try {
        // Returns an empty string when the ID cannot be read.
        android.provider.Settings.Secure.getString(getApplication<Application>().contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
    } catch (_: Exception) { "" }

    // -------- YouTube arama --------
    fun youtubeSearch(query: String, fromTyping: Boolean = false) {
        val q = query.trim()
        if (q.isBlank()) {
            if (!fromTyping) _ui.update { it.copy(ytStatus = "Sarki veya sarkici yazin") }
            return
        }
        // Single-character queries are ignored without a message.
        if (q.length < 2) return
        // Links are played directly, plain text is searched
        if (!q.contains("youtube.com", true) && !q.contains("youtu.be", true) && !q.startsWith("http")) {
            viewModelScope.launch {
                // Searches fired while typing show no spinner but still replace the results.
                if (!fromTyping) _ui.update { it.copy(ytSearching = true) }
                // A failed search shows an empty result list rather than an error.
                val results = runCatching { repo.youtubeSearch(q, deviceId()) }.getOrDefault(emptyList())
                _ui.update { it.copy(ytSearching = false, ytResults = results, ytQuery = q, youtubeSearched = true) }
            }
            return
        }
        // A link is only played on an explicit submit, never while typing.
        if (!fromTyping) youtubePlay(q)
    }

}
