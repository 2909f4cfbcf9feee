package com.obrifen.cast

import com.obrifen.cast.data.CastMp3Api
import kotlinx.coroutines.flow.update

suspend fun CastViewModel.refreshMp3Status(session: String) {
        val r = CastMp3Api.status(session)
        // A reply that arrives after logout or a return to Lite must not bring the account back.
        if (_ui.value.mp3Session != session) return
        r.onSuccess { applyMp3Account(it) }
        r.onFailure { e ->
            val msg = e.message ?: "Oturum kontrol edilemedi"
            // Authentication-related failures mark the session as expired
            val expired = msg.contains("oturum", true) || msg.contains("401") ||
                msg.contains("gecersiz", true) || msg.contains("unauthorized", true)
            // Expired sessions also clear the active and Pro flags. Any other failure keeps
            // login state and records only the message. Matching is case-insensitive substring on
            // message text.
            _ui.update {
                if (expired) it.copy(
                    mp3Active = false,
                    mp3Status = "expired",
                    mp3Message = msg,
                    isPro = false,
                )
                else it.copy(mp3Message = msg)
            }
        }
    }
