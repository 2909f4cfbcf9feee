/*
 * Wraps a JSON-over-HTTP backend for sign-in by emailed code, plan and bank listing, purchase
 * start and marking, search, MP3 download and play. Each public suspend call switches to
 * Dispatchers.IO, opens a connection through conn, sends or fetches through post, get or an inline
 * body write, and turns the reply into a JSONObject with read. Inside runCatching, an "ok" false
 * reply is thrown with error() and becomes a failed Result. The session string returned by
 * verifyOtp is the bearer token that status, the purchase calls, search, download and play expect.
 * The parse helpers map snake_case JSON keys onto the data classes and fill defaults where keys
 * are absent.
 */
package com.obrifen.cast.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state besides reading BASE, so each call opens its own connection and calls do
 * not share anything.
 */
object CastMp3Api {
    /** Backend base URL; the system property ircmedia.api.base overrides it (read on each call). */
    val BASE: String get() = System.getProperty("ircmedia.api.base") ?: "https://castmp3.example"

    /**
     * Top-level plan summary built by banks(), which uses 30 days and a daily limit of 30 when
     * those keys are missing.
     */
    data class PlanInfo(
        val name: String,
        val price: Double,
        val days: Int,
        val dailyLimit: Int,
        val slug: String = "cast-mp3",
    )
    /**
     * One entry of the plan list; parsePlans gives dailyLimit and youtubeLimit the same value, so
     * for parsed plans the two always match.
     */
    data class PlanOption(
        val slug: String,
        val name: String,
        val price: Double,
        /** YouTube play/day (legacy; api returns youtube_limit) */
        val dailyLimit: Int,
        val days: Int,
        val blurb: String = "",
        val features: List<String> = emptyList(),
        /** MP3 file downloads/day. */
        val downloadLimit: Int = 0,
        val youtubeLimit: Int = 0,
    )
    /**
     * One transfer destination; parseBanks leaves any missing key as an empty string.
     */
    data class Bank(val bank: String, val holder: String, val iban: String)
    /**
     * Purchase details that parsePurchase reads flat from the top level of the reply.
     */
    data class Purchase(
        val reference: String,
        val amount: Double,
        val planName: String,
        val banks: List<Bank>,
        val waLink: String,
    )
    /**
     * Built by parseAccount. Fields missing from the server response take parseAccount's fallbacks.
     */
    data class Account(
        val email: String,
        val status: String,
        val active: Boolean,
        val expiresAt: String?,
        val todayUsed: Int,
        val dailyLimit: Int,
        val planName: String = "",
        val planSlug: String = "",
        val daysLeft: Int = 0,
        val needsRenew: Boolean = false,
        val youtube: Boolean = false,
        val analyticsLive: Int = 0,
        val analyticsDownloadsToday: Int = 0,
        val downloadLimit: Int = 0,
        val youtubeLimit: Int = 10,
        val youtubeUsed: Int = 0,
    )
    /**
     * One search hit; url is empty when the server sent neither a page URL nor an id.
     */
    data class SearchHit(val title: String, val url: String, val uploader: String)
    /**
     * Result of search; freeLeft is also null for a free user when free_left is missing or
     * negative.
     */
    data class SearchResult(
        val hits: List<SearchHit>,
        /** false = subscriber (no free counter on server). */
        val free: Boolean = true,
        val freeLeft: Int? = null,
        val freeLimit: Int = 10,
    )
    /**
     * A play refusal that the server explains still arrives as a successful Result with an empty
     * playUrl, so callers check needsPro, quotaExhausted and error before playing.
     */
    data class PlayResult(
        val playUrl: String,
        val title: String,
        /** true when server rejects play under current plan / daily limit. */
        val needsPro: Boolean = false,
        /** true when the daily YouTube limit is reached. */
        val quotaExhausted: Boolean = false,
        /** non-empty when play failed for another reason. */
        val error: String = "",
        /** Remaining plays left today (from X-Cast-Left header). */
        val left: Int? = null,
        /** Today's limit (from X-Cast-Limit header). */
        val limit: Int? = null,
        /**
         * true when served on the free sample quota.
         * false when subscriber (X-Cast-Free: 0) — no counter to show.
         */
        val free: Boolean = false,
    )

    /** Decode URL-style % escapes and + separators for display. */
    fun decodePlusTitle(raw: String): String {
        // Trimming first means whitespace-only input comes back as an empty string.
        var s = raw.trim()
        if (s.isEmpty()) return s
        // Decoding is only tried when a percent sign is present; if it throws on a malformed
        // escape, the trimmed text is kept unchanged.
        if (s.contains('%')) {
            try { s = URLDecoder.decode(s, Charsets.UTF_8.name()) } catch (_: Exception) {}
        }
        // Treat '+' as spaces when the title has almost no real spaces
        val plusN = s.count { it == '+' }
        val spaceN = s.count { it == ' ' }
        if (plusN >= 2 && spaceN <= 1) {
            // After collapsing whitespace, every hyphen gets exactly one space on each side, so "A
            // -B" also becomes "A - B".
            s = s.replace('+', ' ')
                .replace(Regex("\\s+"), " ")
                .replace(Regex("\\s*-\\s*"), " - ")
                .trim()
        }
        return s
    }

    /**
     * Creates the connection without sending anything; the request goes out when the caller writes
     * a body or asks for the response code. The trailing slash of BASE is trimmed because each
     * path starts with one.
     */
    private fun conn(path: String, method: String, session: String? = null): HttpURLConnection {
        val c = URL(BASE.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Both timeouts are in milliseconds: 20 seconds to connect and two minutes for each read.
        c.connectTimeout = 20_000
        c.readTimeout = 120_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("User-Agent", "IRCMedia/1.4")
        // Only set Authorization when we actually have a session token.
        if (!session.isNullOrBlank()) {
            c.setRequestProperty("Authorization", "Bearer $session")
        }
        return c
    }

    /**
     * Asking for responseCode sends the request if it has not gone yet. Codes of 400 and above are
     * read from the error stream, so the server's error JSON still reaches callers as ok false
     * rather than as an IOException. A missing stream yields an empty object, whose
     * optBoolean("ok") is false.
     */
    private fun read(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        val stream = (if (code >= 400) c.errorStream else c.inputStream) ?: return JSONObject()
        val txt = BufferedReader(InputStreamReader(stream)).use { it.readText() }
        // A non-JSON body, such as an HTML error page, becomes an object with ok false and the
        // first 200 characters as error, which the callers then show as the failure message.
        return try { JSONObject(txt) } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", txt.take(200))
        }
    }

    /**
     * doOutput has to be set before outputStream is requested; writing the body sends the request,
     * and read collects the reply.
     */
    internal fun post(path: String, body: JSONObject, session: String? = null): JSONObject {
        val c = conn(path, "POST", session)
        c.doOutput = true
        OutputStreamWriter(c.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        return read(c)
    }

    /**
     * Same reply handling as post, with no body written.
     */
    internal fun get(path: String, session: String? = null): JSONObject =
        read(conn(path, "GET", session))

    // ---------- public auth flow ----------

    suspend fun banks(): Result<Triple<PlanInfo, List<Bank>, List<PlanOption>>> =
        withContext(Dispatchers.IO) { runCatching {
            // Sent without a session, so plans and banks can be listed before sign-in.
            val j = get("/api/play-plan?client=cast")
            // error() throws IllegalStateException, which runCatching turns into a failed Result
            // carrying that message; the built-in text is used only when the server gives no error
            // string.
            if (!j.optBoolean("ok")) error(j.optString("error", "غير متاح"))
            val plan = PlanInfo(
                name = j.optString("name", "Cast MP3"),
                price = j.optDouble("price", 0.0),
                days = j.optInt("days", 30),
                dailyLimit = j.optInt("daily_limit", 30),
                slug = j.optString("slug", "cast-mp3"),
            )
            // Missing plans or banks arrays give empty lists rather than a failure.
            val plans = parsePlans(j.optJSONArray("plans"))
            Triple(plan, parseBanks(j.optJSONArray("banks")), plans)
        } }

    suspend fun requestOtp(email: String, purpose: String): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching {
            // purpose is passed through unchanged; verifyOtp sends a purpose field as well.
            val j = post("/api/cast-request-otp", JSONObject().put("email", email).put("purpose", purpose))
            if (!j.optBoolean("ok")) error(j.optString("error", "فشل إرسال الرمز"))
        } }

    suspend fun verifyOtp(email: String, code: String, purpose: String): Result<Pair<String, Account>> =
        withContext(Dispatchers.IO) { runCatching {
            val body = JSONObject().put("email", email).put("code", code)
            body.put("purpose", purpose)
            val j = post("/api/cast-verify-otp", body)
            if (!j.optBoolean("ok")) error(j.optString("error", "رمز خاطئ"))
            val session = j.optString("session", "")
            // An ok reply without a session string still fails the Result through require.
            require(session.isNotBlank()) { "السيرفر لم يُرجع session" }
            // A missing account object is parsed as empty, so every Account field takes its
            // fallback.
            session to parseAccount(j.optJSONObject("account") ?: JSONObject())
        } }

    suspend fun status(session: String): Result<Account> =
        withContext(Dispatchers.IO) { runCatching {
            // Any non-ok reply fails the Result, and callers can tell the reasons apart only by
            // the message.
            val j = get("/api/cast-status", session)
            if (!j.optBoolean("ok")) error(j.optString("error", "منتهية الجلسة"))
            parseAccount(j.optJSONObject("account") ?: JSONObject())
        } }

    suspend fun purchaseStart(session: String, planSlug: String? = null): Result<Purchase> =
        withContext(Dispatchers.IO) { runCatching {
            val body = JSONObject()
            // A null or blank slug posts an empty object, leaving the choice of plan to the
            // server.
            if (!planSlug.isNullOrBlank()) body.put("plan_slug", planSlug)
            val j = post("/api/cast-purchase", body, session)
            if (!j.optBoolean("ok")) error(j.optString("error", "تعذر"))
            parsePurchase(j)
        } }

    // ---------- paid flow ----------

    suspend fun purchaseMark(session: String): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) { runCatching {
            // Sends an empty JSON body, so the session header is the only input.
            val j = post("/api/cast-purchase-mark", JSONObject(), session)
            if (!j.optBoolean("ok")) error(j.optString("error", "تعذر التفعيل"))
            // Missing keys give empty strings rather than a failure.
            j.optString("reference") to j.optString("wa_link")
        } }

    suspend fun search(session: String, query: String, deviceId: String = ""): Result<SearchResult> =
        withContext(Dispatchers.IO) { runCatching {
            val j = post("/api/casteasy/search",
                JSONObject().put("q", query).put("device_id", deviceId), session)
            // Two error codes are mapped to user messages; for any other code, the else branch
            // reads the error key again, so the raw code itself becomes the message.
            if (!j.optBoolean("ok")) {
                when (j.optString("error")) {
                    "free-quota-exhausted" -> error(
                        j.optString("message_ar", "تم استهلاك المجاني") +
                            " — اشترك للتشغيل بلا حدود"
                    )
                    "display-only" -> error(
                        j.optString("message_ar", "").ifBlank { "اشترك للتشغيل والتنزيل" }
                    )
                    else -> error(j.optString("error", "بحث فاشل"))
                }
            }
            val arr = j.optJSONArray("results")
            val list = mutableListOf<SearchHit>()
            if (arr != null) for (i in 0 until arr.length()) {
                // getJSONObject throws when an element is not an object, which fails the whole
                // search.
                val it = arr.getJSONObject(i)
                val vid = it.optString("id", "")
                // When webpage_url is blank, a watch URL is built from the id, for example id
                // "abc" gives one ending in v=abc; with no id either, url stays empty, and the
                // title falls back to the id.
                val url = it.optString("webpage_url")
                    .ifBlank { vid.takeIf { v -> v.isNotBlank() }?.let { v -> "https://www.youtube.com/watch?v=$v" }.orEmpty() }
                list.add(SearchHit(
                    title = it.optString("title", vid),
                    url = url,
                    uploader = it.optString("uploader", ""),
                ))
            }
            // Read as a string, so both "0" and the number 0 mark a subscriber, while a missing
            // key counts as free.
            val free = j.optString("free", "1") != "0"
            SearchResult(
                hits = list,
                free = free,
                freeLeft = if (free) j.optInt("free_left", -1).takeIf { it >= 0 } else null,
                freeLimit = j.optInt("free_limit", 10),
            )
        } }

    /** /api/download — returns the MP3 URL and its title. */
    suspend fun download(session: String, url: String, title: String): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) { runCatching {
            val j = post("/api/download",
                JSONObject().put("url", url).put("title", title).put("format", "mp3"),
                session)
            // Known download refusals get fixed messages; for daily_limit_reached the count comes
            // from the server's limit key, shown as 0 when absent.
            if (!j.optBoolean("ok")) {
                when (j.optString("error")) {
                    "free-tier-forbidden" -> error(
                        "Cast MP3 يشمل تشغيل يوتيوب المجاني فقط. شراء الاشتراك لتنزيل الملفات."
                    )
                    "plan_required", "paid-subs-only" -> error(
                        j.optString("message_ar", "").ifBlank { "الاشتراك مطلوب للتنزيل" }
                    )
                    "daily_limit_reached" -> error(
                        "وصلت حد التنزيل اليومي (${j.optInt("limit", 0)} ملف)"
                    )
                    "plan_expired" -> error("اشتراكك منتهي أو متوقف")
                    else -> error(j.optString("error", "فشل التحميل"))
                }
            }
            // Even on success the URL is empty if the server omitted it, and the title falls back
            // to the one sent.
            j.optString("url", "") to j.optString("title", title)
        } }

    suspend fun play(
        session: String,
        urlOrQuery: String,
        title: String = "",
        deviceId: String = "",
    ): Result<PlayResult> =
        withContext(Dispatchers.IO) { runCatching {
            // Any text starting with "http" is posted as url with the title; anything else is
            // posted as the query q, without a title.
            val isUrl = urlOrQuery.startsWith("http")
            val body = if (isUrl)
                JSONObject().put("url", urlOrQuery).put("title", title).put("device_id", deviceId)
            else JSONObject().put("q", urlOrQuery).put("device_id", deviceId)
            // The request is built here instead of through post because the response headers are
            // read after the body.
            val conn = conn("/api/casteasy/play", "POST", session)
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val j = read(conn)
            if (!j.optBoolean("ok")) {
                // Quota and plan refusals return a successful Result with flags set. For
                // daily_limit_reached, a limit of 0 or a missing limit becomes null. Codes not
                // listed fall back to message_ar, and then to the raw code.
                val err = j.optString("error", "play-failed")
                // Surface every recoverable server-side state as a typed
                // PlayResult so the UI can show the right inline pill /
                // upgrade dialog instead of an opaque toast.
                when (err) {
                    "free-quota-exhausted", "display-only" -> return@runCatching PlayResult(
                        playUrl = "", title = title, needsPro = true,
                        error = j.optString("message_ar", "انتهت المحاولات المجانية"),
                        left = 0, limit = 0,
                    )
                    "daily_limit_reached", "rate-limit" -> return@runCatching PlayResult(
                        playUrl = "", title = title,
                        quotaExhausted = true,
                        error = "تجاوزت حد التشغيل اليومي — أعد المحاولة غداً",
                        left = 0,
                        limit = j.optInt("limit", 0).takeIf { it > 0 },
                    )
                    "no_active_plan", "plan-expired" -> return@runCatching PlayResult(
                        playUrl = "", title = title,
                        error = "اشتراكك منتهي — جدد للاستمرار بالتشغيل",
                        left = 0, limit = 0,
                    )
                    else -> return@runCatching PlayResult(
                        playUrl = "", title = title,
                        error = when (err) {
                            "ticket-expired" -> "انتهت صلاحية الجلسة — أعد تسجيل الدخول"
                            "yt-fail" -> "يوتيوب رفض الإعلان على السيرفر — حاولة لاحقاً"
                            else -> j.optString("message_ar", err)
                        },
                    )
                }
            }
            // Free-quota state is read from the response headers.
            val freeStr = conn.getHeaderField("X-Cast-Free") ?: "1"
            // Gives null when the header is missing or not a number.
            fun hdrInt(name: String): Int? = conn.getHeaderField(name)?.toIntOrNull()
            // free is true unless X-Cast-Free is exactly "0", so a missing header counts as free.
            PlayResult(
                playUrl = j.optString("play_url", ""),
                title = j.optString("title", title),
                left = hdrInt("X-Cast-Left"),
                limit = hdrInt("X-Cast-Limit"),
                free = freeStr != "0",
            )
        } }

    // ---------- parsers ----------

    internal fun parseBanks(arr: JSONArray?): List<Bank> {
        // A null array gives an empty list; an element that is not an object makes getJSONObject
        // throw.
        if (arr == null) return emptyList()
        val out = mutableListOf<Bank>()
        for (i in 0 until arr.length()) {
            val b = arr.getJSONObject(i)
            out.add(Bank(b.optString("bank"), b.optString("holder"), b.optString("iban")))
        }
        return out
    }

    internal fun parsePlans(arr: JSONArray?): List<PlanOption> {
        if (arr == null) return emptyList()
        val out = mutableListOf<PlanOption>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            val feats = mutableListOf<String>()
            val fa = p.optJSONArray("features")
            // Blank or whitespace-only features are dropped after trimming.
            if (fa != null) for (j in 0 until fa.length()) {
                val f = fa.optString(j).trim()
                if (f.isNotEmpty()) feats.add(f)
            }
            // Prefers youtube_limit, then daily_limit, then 30; for example {"daily_limit": 50}
            // gives 50 for both limit fields.
            val legacyYt = p.optInt("youtube_limit", p.optInt("daily_limit", 30))
            out.add(
                PlanOption(
                    slug = p.optString("slug"),
                    name = p.optString("name"),
                    price = p.optDouble("price"),
                    dailyLimit = legacyYt,
                    days = p.optInt("days", 30),
                    blurb = p.optString("blurb"),
                    features = feats,
                    downloadLimit = p.optInt("download_limit", 0),
                    youtubeLimit = legacyYt,
                )
            )
        }
        return out
    }

    /**
     * optDouble on a missing amount returns NaN, as it does for a missing plan price in
     * parsePlans.
     */
    internal fun parsePurchase(j: JSONObject): Purchase = Purchase(
        reference = j.optString("reference"),
        amount = j.optDouble("amount"),
        planName = j.optString("plan_name"),
        banks = parseBanks(j.optJSONArray("banks")),
        waLink = j.optString("wa_link"),
    )

    /**
     * needsRenew is true when the server says so, when the account is active with 1 to 5 days
     * left, or when status is "expired"; active with 3 days gives true, active with 0 days gives
     * false. dailyLimit and downloadLimit both read download_limit, then daily_limit, then 0.
     * youtube defaults to true here, unlike the constructor default, and the downloads-today count
     * falls back to today_used.
     */
    internal fun parseAccount(j: JSONObject): Account = Account(
        email = j.optString("email"),
        status = j.optString("status"),
        active = j.optBoolean("active"),
        expiresAt = j.optString("expires_at").ifBlank { null },
        todayUsed = j.optInt("today_used"),
        dailyLimit = j.optInt("download_limit", j.optInt("daily_limit", 0)),
        planName = j.optString("plan_name"),
        planSlug = j.optString("plan_slug"),
        daysLeft = j.optInt("days_left"),
        needsRenew = j.optBoolean("needs_renew")
            || (j.optBoolean("active") && j.optInt("days_left") in 1..5)
            || j.optString("status") == "expired",
        youtube = j.optBoolean("youtube", true),
        analyticsLive = j.optInt("analytics_live"),
        analyticsDownloadsToday = j.optInt("analytics_downloads_today",
            j.optInt("today_used")),
        downloadLimit = j.optInt("download_limit", j.optInt("daily_limit", 0)),
        youtubeLimit = j.optInt("youtube_limit", 10),
        youtubeUsed = j.optInt("youtube_used", 0),
    )

}
