package com.obrifen.cast

import com.obrifen.cast.data.CastMp3Api

import kotlinx.coroutines.flow.update

suspend fun CastViewModel.youtubeSearch(fromTyping: Boolean, q: String) {
        // Only explicit searches overwrite status and error texts; typing just sets query and
        // loading.
        if (!fromTyping) {
            _ui.update {
                it.copy(
                    mp3Query = q,
                    mp3Loading = true,
                    mp3Error = "Araniyor...",
                    status = "Araniyor...",
                )
            }
        } else {
            _ui.update {
                it.copy(
                    mp3Query = q,
                    mp3Loading = true,
                )
            }
        }
        // Blank session is sent as null.
        val session = _ui.value.mp3Session.takeIf { it.isNotBlank() }
        CastMp3Api.search(session, q, deviceId())
            .onSuccess { r ->
                val extra = if (r.freeLeft != null)
                    " \u00b7 kalan ${r.freeLeft}/${r.freeLimit}" else ""
                // freeLeft 3, freeLimit 5 gives " · kalan 3/5". Null freeLeft keeps the old
                // freePlaysLeft; freeLimit is always replaced.
                _ui.update {
                    it.copy(
                        mp3Hits = r.hits,
                        mp3Loading = false,
                        mp3Error = "${r.hits.size} oneri$extra",
                        status = if (r.hits.isEmpty()) "Sonuc yok \u2014 baska yazin"
                            else "${r.hits.size} oneri$extra",
                        mp3SearchPending = false,
                        freePlaysLeft = r.freeLeft ?: it.freePlaysLeft,
                        freeLimit = r.freeLimit,
                    )
                }
            }
            .onFailure { e ->
                _ui.update {
                    val msg = e.message ?: "Arama hatasi"
                    // Failed typed searches keep earlier hits; explicit ones clear them.
                    it.copy(
                        mp3Loading = false,
                        mp3Error = msg,
                        status = msg,
                        mp3SearchPending = false,
                        mp3Hits = if (fromTyping) it.mp3Hits else emptyList(),
                    )
                }
            }
    }
