/*
 * Runs a YouTube search through CastMp3Api and mirrors busy state, hits, messages and the
 * free-play quota into UI state. Searches from typing update quietly and keep the old hits on
 * failure, while explicit ones show progress text and clear hits on failure. mp3Busy is raised
 * before the call and cleared in both outcomes.
 */
package com.obrifen.cast

import com.obrifen.cast.data.CastMp3Api

import kotlinx.coroutines.flow.update

suspend fun CastViewModel.youtubeSearch(fromTyping: Boolean, q: String) {
        // Only explicit searches replace both message fields with progress text; a typed search
        // leaves the previous text shown.
        if (!fromTyping) {
            _ui.update {
                it.copy(
                    ytQuery = q,
                    mp3Busy = true,
                    mp3Message = "Araniyor...",
                    statusMessage = "Araniyor...",
                )
            }
        } else {
            _ui.update {
                it.copy(
                    ytQuery = q,
                    mp3Busy = true,
                )
            }
        }
        // A blank session is passed as is; the API skips the session header for it.
        val session = _ui.value.mp3Session
        // The session is read from state just before the call, after the busy update.
        CastMp3Api.search(session, q, deviceId())
            .onSuccess { r ->
                val extra = if (r.freeLeft != null)
                    " \u00b7 kalan ${r.freeLeft}/${r.freeLimit}" else ""
                // With 2 hits, freeLeft 3 and freeLimit 5, the message is "2 oneri · kalan 3/5";
                // with no freeLeft the suffix is dropped and freePlaysLeft keeps its old value.
                _ui.update {
                    it.copy(
                        mp3Hits = r.hits,
                        mp3Busy = false,
                        mp3Message = "${r.hits.size} oneri$extra",
                        statusMessage = if (r.hits.isEmpty()) "Sonuc yok \u2014 baska yazin"
                            else "${r.hits.size} oneri$extra",
                        freePlaysLeft = r.freeLeft ?: it.freePlaysLeft,
                        freePlayLimit = r.freeLimit,
                    )
                }
            }
            .onFailure { e ->
                _ui.update {
                    val msg = e.message ?: "Arama hatasi"
                    // A typed search that fails keeps the current hit list.
                    it.copy(
                        mp3Busy = false,
                        mp3Message = msg,
                        statusMessage = msg,
                        mp3Hits = if (fromTyping) it.mp3Hits else emptyList(),
                    )
                }
            }
    }
