/*
 * Starts a purchase for the session, optionally for one plan slug, and returns the parsed purchase
 * object wrapped in a Result.
 */
package com.obrifen.cast.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CastMp3Api.purchaseStart(planSlug: String?, session: String) =
    withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
            // A null or blank slug leaves plan_slug out of the body.
            if (!planSlug.isNullOrBlank()) body.put("plan_slug", planSlug)
            val j = post("/api/cast/mp3/purchase/start", body, session)
            if (!j.optBoolean("ok", false)) {
                error(j.optString("error", "Siparis baslatilamadi"))
            }
            parsePurchase(j.getJSONObject("purchase"))
        }
    }
