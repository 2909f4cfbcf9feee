/*
 * Asks the server for a download link for a url and title under a session, yielding a Result of
 * the returned url and decoded title.
 */
package com.obrifen.cast.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CastMp3Api.download(url: String, title: String, session: String) =
    withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("url", url).put("title", title)
            val j = post("/api/cast/mp3/download", body, session)
            if (!j.optBoolean("ok", false)) {
                error(j.optString("error", "Indirme basarisiz"))
            }
            // The sent title is reused when the reply has none.
            j.optString("url") to decodePlusTitle(j.optString("title", title))
        }
    }
