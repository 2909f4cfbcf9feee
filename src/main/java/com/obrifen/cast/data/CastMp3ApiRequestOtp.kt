/*
 * Requests a one-time code for an email and purpose, with no session. The Result holds Unit on
 * success, or a failure carrying the server's error or the fallback text.
 */
package com.obrifen.cast.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CastMp3Api.requestOtp(email: String, purpose: String) =
    withContext(Dispatchers.IO) {
        runCatching {
            val j = post("/api/cast/mp3/otp/request",
                JSONObject().put("email", email).put("purpose", purpose))
            if (!j.optBoolean("ok", false)) {
                error(j.optString("error", "Kod gonderilemedi"))
            }
        }
    }
