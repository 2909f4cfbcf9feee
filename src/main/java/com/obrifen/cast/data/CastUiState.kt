/*
 * Holds the app's whole screen state as one immutable value. It covers connection status, mic and
 * music mixing levels, server profiles, the music library and queue, setup and demo flags, the
 * media backend session and plan, update notices, and timer and effect settings. Every field has a
 * default, so a changed state is a data-class copy. The computed properties at the end read only
 * stored fields, so they always match them.
 */
package com.obrifen.cast.data

/**
 * With every default, CastUiState() is a valid starting state: both queue indexes start at -1,
 * outside any list index, and the id fields start empty.
 */
data class CastUiState(
    // Server & connection
    val connection: CastConnectionState = CastConnectionState.IDLE,
    val statusMessage: String = "Hazir",
    // Mic (konus)
    val speaking: Boolean = false,
    val speakLocked: Boolean = false,
    val micMuted: Boolean = false,
    val musicPlaying: Boolean = false,
    val shuffle: Boolean = false,
    val currentTrack: String = "",
    val micGain: Float = 1f,
    val musicGain: Float = 1f,
    val duckingRatio: Float = 0.25f,
    val peakMic: Float = 0f,
    val peakMusic: Float = 0f,
    val crossfade: Float = 0f,
    val deckATitle: String = "",
    val deckBTitle: String = "",
    val liveStartedAtMs: Long = 0L,
    /** Last error: from the service, or a check of the view model's. */
    val error: String = "",
    val connectionHistory: List<ConnectionEvent> = emptyList(),

    // Profiles (multi-server)
    val profiles: List<ServerProfile> = emptyList(),
    val activeProfileId: String = "",

    // Music library
    val musicTreeUri: String = "",
    val musicFolderLabel: String = "",
    val tracks: List<MusicTrack> = emptyList(),

    // Lite playlist mode
    val liteLists: List<MusicLiteList> = emptyList(),
    val activeLiteListId: String = "",

    // Queue
    val queueIndex: Int = -1,
    val queueIndexB: Int = -1,

    // Setup
    val setupDone: Boolean = false,
    /** Demo mode: remaining seconds. */
    val demoRemainingSec: Int = 0,
    val demoActive: Boolean = false,

    // IRC Media backend session
    val mp3Session: String = "",
    val mp3Email: String = "",
    val mp3Active: Boolean = false,
    val mp3Status: String = "",
    val mp3Expires: String = "",
    val mp3DaysLeft: Int = 0,
    val mp3Today: Int = 0,
    val mp3Limit: Int = 50,
    val mp3PlanName: String = "",
    val mp3PlanSlug: String = "",
    val mp3NeedsRenew: Boolean = false,
    val mp3UpgradePlans: List<CastMp3Api.PlanOption> = emptyList(),
    val mp3Message: String = "",
    val mp3Busy: Boolean = false,
    val mp3OtpSent: Boolean = false,
    val mp3Hits: List<CastMp3Api.SearchHit> = emptyList(),
    val mp3Purchase: CastMp3Api.Purchase? = null,
    val mp3PlanPrice: String = "",
    val analyticsLive: Int = 0,
    val analyticsDownloadsToday: Int = 0,
    val isPro: Boolean = false,
    val hasYoutube: Boolean = true,
    val proPrice: Double = 149.0,
    val proLabel: String = "IRCMedia Pro",
    val announcements: List<CastAppConfigApi.Announcement> = emptyList(),
    val updateAvailable: Boolean = false,
    val updateForce: Boolean = false,
    val updateApkUrl: String = "",
    val updateVersionName: String = "",
    val updateChangelog: String = "",
    val supportWa: String = "https://wa.me/900000000000",
    val supportWeb: String = "https://support.example/iletisim",
    val appVersion: String = "1.6.0",

    // Sleep timer & live broadcast effects / tools
    val sleepMinutes: Int = 0,
    val sleepRemainingSec: Int = 0,
    val autoCrossfade: Boolean = false,
    val bassBoost: Float = 0f,
    val aircheckOn: Boolean = false,
    /** YouTube import UI state */
    val ytQuery: String = "",
    val ytBusy: Boolean = false,
    val ytMessage: String = "",
    val showProUpsell: Boolean = false,
    /** FREE plan: remaining track plays. */
    val freePlaysLeft: Int = 10,
    val freePlayLimit: Int = 10,
) {
    // Falls back to the first profile when no id matches, including an empty activeProfileId. It
    // is null only when profiles is empty. Example: activeProfileId "" with profiles [a, b] gives
    // a.
    val activeProfile: ServerProfile? get() = profiles.firstOrNull { it.id == activeProfileId }
        ?: profiles.firstOrNull()

    // The == true comparison turns the null of a missing profile into false. Both host and
    // password need a non-whitespace character.
    val setupServerOk: Boolean get() = activeProfile?.let { it.host.isNotBlank() && it.password.isNotBlank() } == true
    // Loaded tracks or a picked folder URI is enough, so a folder with no tracks scanned yet still
    // passes.
    val setupMusicOk: Boolean get() = tracks.isNotEmpty() || musicTreeUri.isNotBlank()

    // The slug is lowercased and underscores become hyphens before comparing, so an upper-case,
    // underscored form of the slug still matches.
    val isLitePlan: Boolean
        get() = mp3PlanSlug.lowercase().replace('_', '-') == "ircmedia-lite"

    // Uses the same normalising as isLitePlan, and either of two slugs counts as full.
    val isFullPlan: Boolean
        get() = mp3PlanSlug.lowercase().replace('_', '-') in setOf("cast-mp3-100", "ircmedia-full")

    /** Daily YouTube import limit per IRC Media plan.    */
    fun youtubeDailyLimit(): Int = when {
        // Order matters: an inactive session gives 10 whatever the slug. After that come lite with
        // 20, full with 50, and any other active plan with 30, so an active session with an empty
        // slug gets 30.
        !mp3Active -> 10
        isLitePlan -> 20
        isFullPlan -> 50
        else -> 30
    }

    fun youtubeAllowed(): Boolean = true

    fun shouldForcePackageUpsell(): Boolean = true
}
