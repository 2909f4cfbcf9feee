package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.audio.SfxKind
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CastViewModel(application: Application) : AndroidViewModel(application) {

    private var service: CastService? = null

    private val _ui = MutableStateFlow(CastUiState())

    /** 10 dk yerel demo akisi baslatir. */

    fun startDemo() {
        ensureService()
        _ui.update {
            it.copy(
                status = "Yerel demo basliyor...",
                demoActive = true,
                demoHintShown = false,
                demoRemainingSec = 600,
                freeBroadcastUpsellShown = false,
            )
        }
        // If the service is still null here, this call is skipped.
        service?.setSpeaking(false)
        viewModelScope.launch {
            var waits = 0
            // Polls up to 20 times at 100 ms, so it waits about 2 s for the service before
            // reporting it isn't ready.
            while (service == null && waits < 20) {
                delay(100)
                waits++
            }
            val svc = service
            if (svc != null) {
                svc.connectLocalDemo()
            } else {
                _ui.update { it.copy(status = "Servis hazir degil", demoActive = false) }
            }
            if (_ui.value.tracks.isNotEmpty()) {
                delay(400)
                service?.playDeckA(_ui.value.queueIndex.coerceAtLeast(0))
            }
            var rem = 600
            // Counts down from the local rem, not the state value, and stops early as soon as
            // demoActive is cleared elsewhere.
            while (rem > 0 && _ui.value.demoActive) {
                delay(1000)
                rem--
                _ui.update { it.copy(demoRemainingSec = rem) }
            }
            // Still true only when the full 600 s ran out, so an early stop skips the disconnect
            // and the expiry message.
            if (_ui.value.demoActive) {
                service?.disconnect()
                _ui.update {
                    it.copy(
                        status = "Demo sure doldu — Pro/paket icin yenileyin",
                        demoActive = false,
                        demoRemainingSec = 0,
                    )
                }
            }
        }
    }

    fun setCrossfade(value: Float) {
        _ui.update { it.copy(crossfadeRatio = value) }
        service?.setCrossfade(value)
    }

    fun playDeckA(index: Int) {
        val tracks = activeQueueTracks()
        // An empty queue or an out-of-range index leaves both state and service untouched.
        if (tracks.isEmpty() || index !in tracks.indices) return
        _ui.update { it.copy(queueIndex = index) }
        service?.setQueue(tracks, index)
        service?.playDeckA(index)
    }

    fun playDeckB(index: Int) {
        // Non-Pro users only get a status message and no queue change.
        if (!_ui.value.isPro) {
            _ui.update { it.copy(status = "Deck B / jingle Pro ozelligi") }
            return
        }
        val tracks = activeQueueTracks()
        if (tracks.isEmpty() || index !in tracks.indices) return
        _ui.update { it.copy(deckBIndex = index) }
        // Clamps the deck A index into 0..lastIndex, e.g. -1 becomes 0 and 7 becomes 4 for a
        // five-track queue.
        service?.setQueue(tracks, _ui.value.queueIndex.coerceAtLeast(0).coerceAtMost(tracks.lastIndex))
        service?.playDeckB(index)
    }

    fun playJingle(index: Int) {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(status = "Jingle Pro ozelligi — Pro sekmesinden yukselin") }
            return
        }
        val tracks = activeQueueTracks()
        if (tracks.isEmpty() || index !in tracks.indices) return
        service?.setQueue(tracks, _ui.value.queueIndex.coerceAtLeast(0).coerceAtMost(tracks.lastIndex))
        service?.playJingle(index)
    }

    /** Ses efektleri Pro; biip efekti ucretsiz. */
    fun triggerSfx(kind: SfxKind) {
        // BIP passes the Pro check for everyone, but every effect still needs a LIVE connection.
        if (!_ui.value.isPro && kind != SfxKind.BIP) {
            _ui.update { it.copy(status = "Ses efektleri Pro'da acik") }
            return
        }
        if (_ui.value.connection != CastConnectionState.LIVE) {
            _ui.update { it.copy(status = "Efekt icin once yayina baslayin") }
            return
        }
        service?.triggerSfx(kind)
    }

    fun setBassBoost(value: Float) {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(status = "Bass boost Pro ozelligi") }
            return
        }
        _ui.update { it.copy(bassBoost = value) }
        service?.setBassBoost(value)
    }

    fun toggleAutoCrossfade() {
        if (!_ui.value.isPro) {
            _ui.update { it.copy(status = "Otomatik crossfade Pro ozelligi") }
            return
        }
        val next = !_ui.value.autoCrossfade
        _ui.update {
            it.copy(
                autoCrossfade = next,
                status = if (next) "Oto crossfade acik" else "Oto crossfade kapali",
            )
        }
    }

}
