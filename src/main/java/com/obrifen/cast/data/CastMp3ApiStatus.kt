/*
 * Checks a session at the status endpoint and returns the parsed account. A non-ok reply fails the
 * Result.
 */
package com.obrifen.cast.data

/** Oturumu dogrula, hesap bilgisini getir. */
internal suspend fun castMp3Status(session: String): Result<CastMp3Api.Account> = runCatching {
    val res = CastMp3Api.get("/api/cast/mp3/status", session)
    if (!res.optBoolean("ok")) error(res.optString("error", "Oturum gecersiz"))
    CastMp3Api.parseAccount(res.getJSONObject("account"))
}
