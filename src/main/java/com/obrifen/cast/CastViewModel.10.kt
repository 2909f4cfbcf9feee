package com.obrifen.cast

import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastMp3Api
import com.obrifen.cast.data.SafDownload
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CastViewModel(application: Application) : AndroidViewModel(application) {
    private val conn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type yields null rather than a cast failure.
            streamSvc = (service as? CastStreamService.LocalBinder)?.service()
        }
        override fun onServiceDisconnected(name: ComponentName?) { streamSvc = null }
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

    fun mp3Search(query: String) = youtubeSearch(query, false)

    fun clearSongSearch() {
        // Only a search-progress or suggestion message (matched case-insensitively) is cleared;
        // any other status, such as a download result, stays visible.
        _ui.update { it.copy(
            mp3Results = emptyList(),
            mp3Message = if (it.mp3Message.contains("Araniyor", true) ||
                it.mp3Message.contains("oneri", true)) "" else it.mp3Message,
            songSearchQuery = "",
            songSearchStatus = "",
        ) }
    }

    /** MP3 indir → Download/IRCMedia'a kaydet. */
    fun mp3Download(hit: CastMp3Api.SearchHit) {
        val sess = _ui.value.mp3Session
        // The session and folder are read before launching, so this download keeps the values
        // current at tap time.
        val uri  = _ui.value.musicTreeUri
        // Without a session, nothing is sent and no busy state is shown.
        if (sess.isBlank()) return
        viewModelScope.launch {
            _ui.update { it.copy(mp3Busy = true, mp3Message = "Indiriliyor: ${hit.title}") }
            CastMp3Api.download(sess, hit.url, hit.title).fold(
                onSuccess = { (transient, name) ->
                    val ctx = getApplication<Application>()
                    SafDownload.saveToTree(ctx, uri, transient, name).fold(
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

    fun mp3Logout() {
        viewModelScope.launch {
            // Stored credentials are cleared before the UI state drops back to Lite.
            repo.clearMp3Auth()
            _ui.update { it.copy(
                mp3Session = "",
                mp3Users = "",
                mp3LoggedIn = false,
                mp3Plan = "",
                mp3Pro = false,
                mp3Message = "Cikis yapildi \u2014 Lite moda donuldu",
                mp3Results = emptyList(),
                mp3Purchase = null,
                mp3PaymentPending = false,
                mp3PaymentSent = false,
            ) }
        }
    }

    override fun onCleared() {
        // unbindService throws if the connection was never bound or is already unbound; the error
        // is swallowed so clearing the model never fails.
        try { getApplication<Application>().unbindService(conn) } catch (_: Exception) {}
        super.onCleared()
    }
}
