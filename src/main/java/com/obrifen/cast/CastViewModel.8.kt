package com.obrifen.cast

import android.app.Application
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastMp3Api
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.MusicLiteList
import com.obrifen.cast.data.MusicTrack
import com.obrifen.cast.data.toProFlag
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CastViewModel(application: Application) : AndroidViewModel(application) {
    private var service: CastService? = null
    private val repo = CastRepository(application)
    private val _ui = MutableStateFlow(CastUiState())

    fun playQueueTrack(track: MusicTrack) {
        val active = activeQueueTracks()
        val idx = active.indexOfFirst { it.uri == track.uri }
        if (idx >= 0) {
            // The queue is replaced before playback so that idx refers to the list just handed to
            // the service.
            service?.setQueue(active, idx)
            _ui.update { it.copy(currentQueueIndex = idx) }
            service?.playDeckA(idx)
            return
        }
        // A track outside the active queue is only appended while a Lite list is active. It is not
        // played.
        if (_ui.value.activeLiteListId.isNotBlank()) {
            // Aktif Lite Liste'ye ekle.
            addTrackToActiveList(track)
        } else {
            // Tracks are matched by uri after a rescan. If the track is still missing, nothing
            // plays.
            val fresh = scanTracks()
            val betterIdx = fresh.indexOfFirst { it.uri == track.uri }
            if (betterIdx >= 0) {
                service?.setQueue(fresh, betterIdx)
                _ui.update { it.copy(currentQueueIndex = betterIdx) }
                service?.playDeckA(betterIdx)
            }
        }
    }

    private fun nextListeName(existing: List<MusicLiteList>): String {
        val used = existing.map { it.name.lowercase() }.toSet()
        var n = 1
        // The check ignores case, so "Liste1" and "liste2" already taken yields "Liste3".
        while (used.contains("liste$n")) n++
        return "Liste$n"
    }

    private suspend fun persistLiteState(lists: List<MusicLiteList>, activeListId: String) {
        repo.saveLiteLists(lists, activeListId)
    }

    fun folderDisplayName(uriStr: String): String {
        return try {
            val uri = Uri.parse(uriStr)
            val doc = DocumentFile.fromTreeUri(getApplication(), uri)
            // A blank document name falls back to the path tail, e.g. "primary:Music/Pop" becomes
            // "Pop". Any exception gives the placeholder.
            doc?.name?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast(':')?.substringAfterLast('/')
                    ?.replace("%2F", "/", ignoreCase = true)
                    ?.replace("%20", " ")
                ?: "Secili klasor"
        } catch (e: Exception) {
            "Secili klasor"
        }
    }

    private fun refreshTracks(folderUriStr: String?) {
        _ui.update { it.copy(folderUri = folderUriStr) }
        refreshMusicLibrary()
    }

    fun playTrack(index: Int) {
        playDeckA(index)
        val ui = _ui.value
        // Pro with autoCrossfade only: crossfade jumps to 0.35 and returns to 0 after 1200 ms. The
        // reset is cancelled with viewModelScope.
        if (ui.isPro && ui.autoCrossfade) {
            service?.setCrossfade(0.35f)
            _ui.update { it.copy(crossfadeValue = 0.35f) }
            viewModelScope.launch {
                kotlinx.coroutines.delay(1200)
                service?.setCrossfade(0f)
                _ui.update { it.copy(crossfadeValue = 0f) }
            }
        }
    }

    fun next() {
        // Shuffle needs at least two tracks. Otherwise the service's own next is used.
        if (_ui.value.shuffle && activeQueueTracks().size > 1) shufflePlay() else service?.next()
    }

    fun previous() = service?.previous()

    fun stopMusic() = service?.stopMusic()

    fun connect() {
        val ui = _ui.value
        // Without an active profile this returns silently, leaving the state untouched.
        val player = ui.activeProfile ?: return
        if (player.host.isBlank() || player.password.isBlank()) {
            _ui.update { it.copy(connectionState = CastConnectionState.ERROR, lastError = "Host ve sifre gerekli") }
            return
        }
        // Non-Pro bitrate is capped, e.g. 192 becomes 128. Lower values are kept.
        val effective = if (ui.isPro) player else player.copy(bitrateKbps = player.bitrateKbps.coerceAtMost(128))
        _ui.update { it.copy(isLive = false, isSpeaking = false, isReconnecting = false) }
        // The service is created before use, because every call below is a no-op while it is null.
        ensureService()
        service?.setSpeaking(false)
        service?.connect(effective)
    }

    fun disconnect() {
        _ui.update { it.copy(isLive = false, isSpeaking = false) }
        service?.setSpeaking(false)
        service?.disconnect()
    }

    private fun loadMp3PlanInfo() {
        viewModelScope.launch {
            // On failure the plan fields keep their previous values.
            CastMp3Api.banks().onSuccess { (plan, _, banks) ->
                _ui.update {
                    it.copy(
                        mp3Banks = banks,
                        mp3PriceTl = plan.price,
                        mp3CampaignInfo = "${plan.price.toInt()} TL / ${plan.days} gun · gunluk ${plan.dailyLimit}",
                    )
                }
            }
        }
    }

    private fun applyMp3Account(acc: CastMp3Api.Account, verbose: Boolean = false) {
        val pro = acc.toProFlag()
        _ui.update { s ->
            s.copy(
                mp3Email = acc.email.ifBlank { s.mp3Email },
                mp3Active = acc.active,
                mp3Status = acc.status,
                mp3ExpiresAt = acc.expiresAt ?: "",
                mp3DaysLeft = acc.daysLeft,
                mp3TodayUsed = acc.todayUsed,
                mp3DailyLimit = if (acc.downloadLimit > 0) acc.downloadLimit else acc.dailyLimit,
                mp3PlanName = acc.planName,
                mp3PlanSlug = acc.planSlug,
                mp3NeedsRenew = acc.needsRenew,
                lastUnverifiedMessage = when {
                    // The verbose messages take precedence over the renew warning.
                    verbose && acc.active -> "Giris basarili · ${acc.planName.ifBlank { if (pro) "Pro" else "Lite" }}"
                    verbose -> "Giris basarili · paket onay bekleniyor"
                    acc.active && acc.needsRenew -> "${acc.planName} ${acc.daysLeft} gun icinde bitiyor — yenileyin"
                    acc.active -> "Paket aktif · ${acc.planName}"
                    else -> "Odeme onay bekleniyor / suresi dolmus"
                },
                mp3AnalyticsLive = acc.analyticsLive,
                mp3AnalyticsToday = acc.analyticsDownloadsToday,
                isPro = pro,
                mp3LoggedIn = true,
                mp3YoutubeDaily = if (acc.youtubeLimit > 0) acc.youtubeLimit else s.youtubeDailyLimit(),
                freePlaysLeft = (acc.youtubeLimit - acc.youtubeUsed).coerceAtLeast(0)
                    .takeIf { acc.youtubeLimit > 0 } ?: s.freePlaysLeft,
            )
        }
    }
}
