/*
 * Fetches the app configuration with one HTTP GET on the IO dispatcher and maps the JSON into
 * Config. runCatching turns any failure into a failed Result: network errors, HTTP 400 or above,
 * malformed JSON, or ok = false. Absent fields fall back to the org.json defaults: empty strings,
 * false, a price of 0.0 and an empty announcement list.
 */
package com.obrifen.cast.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** App config from the backend (same base as CastMp3Api): announcements, update, Pro price, support links. */
object CastAppConfigApi {
    data class Announcement(val id: String, val title: String, val body: String)
    data class Update(
        val available: Boolean,
        val force: Boolean,
        val apkUrl: String,
        val latestName: String,
        val changelog: String,
    )
    data class Config(
        val announcements: List<Announcement>,
        val update: Update,
        val proPrice: Double,
        val proLabel: String,
        val supportWa: String,
        val supportWeb: String,
    )

    /**
     * Inside runCatching, each error(...) call becomes a Result.failure that carries that message.
     */
    suspend fun fetch(versionCode: Int): Result<Config> = withContext(Dispatchers.IO) { runCatching {
        val c = URL(CastMp3Api.BASE.trimEnd('/') + "/api/app/config?version_code=$versionCode")
            .openConnection() as HttpURLConnection
        c.connectTimeout = 20_000
        c.readTimeout = 30_000
        c.setRequestProperty("Accept", "application/json")
        // Reading responseCode sends the request. Error codes are rejected before the body is
        // read, since inputStream throws for them.
        if (c.responseCode >= 400) error("Yapilandirma alinamadi (${c.responseCode})")
        val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        if (!j.optBoolean("ok")) error(j.optString("error", "Yapilandirma alinamadi"))
        val arr = j.optJSONArray("announcements")
        // A missing array yields zero indices, so arr!! runs only when arr is non-null.
        val ann = (0 until (arr?.length() ?: 0)).map { i ->
            val a = arr!!.getJSONObject(i)
            Announcement(a.optString("id"), a.optString("title"), a.optString("body"))
        }
        // A missing update object becomes an empty one, so available and force read false and the
        // strings read empty.
        val u = j.optJSONObject("update") ?: JSONObject()
        Config(
            announcements = ann,
            update = Update(
                available = u.optBoolean("available"),
                force = u.optBoolean("force"),
                apkUrl = u.optString("apk_url"),
                latestName = u.optString("latest_name"),
                changelog = u.optString("changelog"),
            ),
            proPrice = j.optDouble("pro_price", 0.0),
            proLabel = j.optString("pro_label"),
            supportWa = j.optString("support_wa"),
            supportWeb = j.optString("support_web"),
        )
    } }
}
