/*
 * Fetches plan, bank and upgrade-plan data on the IO dispatcher and returns them as a Triple
 * inside a Result, so a thrown error becomes a failure rather than escaping to the caller.
 */
package com.obrifen.cast.data

import com.obrifen.cast.data.CastMp3Api.PlanInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CastMp3Api.banks() = withContext(Dispatchers.IO) {
    runCatching {
        val j = get("/api/cast/mp3/banks")
        // A missing ok counts as false, and error() throws, which runCatching turns into a failed
        // Result.
        if (!j.optBoolean("ok", false)) {
            error(j.optString("error", "Banka bilgisi alinamadi"))
        }
        // getJSONObject throws when plan is absent, while each field below falls back to a
        // default.
        val plan = j.getJSONObject("plan")
        Triple(
            PlanInfo(
                name = plan.optString("name", "Cast MP3"),
                price = plan.optDouble("price", 149.0),
                days = plan.optInt("days", 30),
                dailyLimit = plan.optInt("daily_limit", 50),
                slug = plan.optString("slug", "cast-mp3"),
            ),
            parseBanks(j.optJSONArray("banks")),
            parsePlans(j.optJSONArray("upgrade_plans")),
        )
    }
}
