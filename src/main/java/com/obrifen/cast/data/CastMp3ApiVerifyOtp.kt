/*
 * Posts email, code and purpose for OTP verification and returns the issued session key paired
 * with the parsed account. A non-ok reply, or a missing session or account, fails the Result.
 */
package com.obrifen.cast.data

import org.json.JSONObject

internal suspend fun castMp3VerifyOtp(
    email: String,
    code: String,
    purpose: String,
): Result<Pair<String, CastMp3Api.Account>> = runCatching {
    val body = JSONObject().put("email", email).put("code", code).put("purpose", purpose)
    val res = CastMp3Api.post("/api/cast/mp3/otp/verify", body)
    if (!res.optBoolean("ok")) error(res.optString("error", "Kod hatali"))
    val session = res.getString("session")
    session to CastMp3Api.parseAccount(res.getJSONObject("account"))
}
