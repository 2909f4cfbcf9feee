/*
 * Sends a url or search query to the play endpoint and maps the reply to a PlayResult, so a
 * refusal without ok still arrives as a successful Result describing it.
 */
package com.obrifen.cast.data

import com.obrifen.cast.data.CastMp3Api.PlayResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CastMp3Api.play(
    urlOrQuery: String,
    title: String,
    deviceId: String,
    session: String,
) = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().put("url", urlOrQuery).put("title", title)
        // device_id is left out entirely when blank rather than sent empty.
        if (deviceId.isNotBlank()) body.put("device_id", deviceId)
        val j = post("/api/cast/mp3/play", body, session)
        if (!j.optBoolean("ok", false)) {
            // needsPro defaults to true here. Quota counts as exhausted if the flag is set or the
            // error text contains "limit", for example "Daily limit reached". left and limit stay
            // null unless present and non-null, since optInt alone would give 0.
            PlayResult(
                playUrl = "",
                title = title,
                needsPro = j.optBoolean("needs_pro", true),
                quotaExhausted = j.optBoolean("quota_exhausted", false) ||
                    j.optString("error").contains("limit", ignoreCase = true),
                error = j.optString("error", "Calma basarisiz"),
                left = j.optInt("left").takeIf { j.has("left") && !j.isNull("left") },
                limit = j.optInt("limit").takeIf { j.has("limit") && !j.isNull("limit") },
                free = j.optBoolean("free", false),
            )
        } else {
            PlayResult(
                playUrl = j.optString("play_url"),
                title = decodePlusTitle(j.optString("title", title)),
                needsPro = false,
                quotaExhausted = false,
                left = j.optInt("left").takeIf { j.has("left") && !j.isNull("left") },
                limit = j.optInt("limit").takeIf { j.has("limit") && !j.isNull("limit") },
                free = j.optBoolean("free", false),
            )
        }
    }
}
