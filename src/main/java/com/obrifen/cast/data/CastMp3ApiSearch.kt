/*
 * Posts the query, with the device id only when it is non-blank, and maps the JSON reply into hits
 * and free-quota fields. Any thrown error becomes a failed Result.
 */
package com.obrifen.cast.data

import org.json.JSONArray
import org.json.JSONObject

/** Sarki ara; oturum yoksa ucretsiz kota bilgisiyle doner. */
internal suspend fun castMp3Search(
    query: String,
    deviceId: String,
    session: String?,
): Result<CastMp3Api.SearchResult> = runCatching {
    val body = JSONObject().put("q", query)
    if (deviceId.isNotBlank()) body.put("device_id", deviceId)
    val res = CastMp3Api.post("/api/cast/mp3/search", body, session)
    // A reply without ok=true throws here, so the failure carries the server's error text.
    if (!res.optBoolean("ok")) error(res.optString("error", "Arama basarisiz"))
    val arr = res.optJSONArray("results") ?: JSONArray()
    val hits = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        CastMp3Api.SearchHit(
            title = CastMp3Api.decodePlusTitle(o.optString("title")),
            url = o.optString("url"),
            uploader = CastMp3Api.decodePlusTitle(o.optString("uploader")),
        )
    }
    // free defaults to true only when no session was given. freeLeft stays null if the key is
    // absent or JSON null, and freeLimit falls back to 10.
    CastMp3Api.SearchResult(
        hits = hits,
        free = res.optBoolean("free", session.isNullOrBlank()),
        freeLeft = if (res.has("free_left") && !res.isNull("free_left")) res.optInt("free_left") else null,
        freeLimit = res.optInt("free_limit", 10),
    )
}
