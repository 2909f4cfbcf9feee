/*
 * Tells the server a purchase was made for the session and returns a Result of the reference and
 * wa_link strings, each empty if absent.
 */
package com.obrifen.cast.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CastMp3Api.purchaseMark(session: String) = withContext(Dispatchers.IO) {
    runCatching {
        val j = post("/api/cast/mp3/purchase/mark", JSONObject(), session)
        if (!j.optBoolean("ok", false)) {
            error(j.optString("error", "Bildirim basarisiz"))
        }
        j.optString("reference") to j.optString("wa_link")
    }
}
