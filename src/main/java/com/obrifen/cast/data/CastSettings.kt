package com.obrifen.cast.data

/**
 * Kullanici ayarlari: birden cok radyo sunucu profili,
 * IRC Media Cast Pro MP3 hesabi ve kuyruk/ses tercihleri.
 */
data class CastSettings(
    val activeProfileId: String = "",
    val profiles: List<ServerProfile> = emptyList(),
    val musicTreeUri: String = "",          // SAF klasor
    val micGain: Float = 1.0f,
    val musicGain: Float = 1.0f,
    val duckingRatio: Float = 0.25f,        // konusurken muzik kaca dussun
    // Istenen ornekleme hizi; 44100 = tam kalite.
    val sampleRate: Int = 44100,
    // --- IRC Media Cast Pro (MP3) hesabi ---
    // mp3Session: sunucunun verdigi oturum anahtari.
    val mp3Session: String = "",
    val mp3Email: String = "",
    val setupDone: Boolean = false,         // ilk acilis sihirbazi tamamlandi mi
    val shuffle: Boolean = false,           // klasor kuyrugu karistirilmis mi
    // --- Hafif muzik listeleri ---
    val liteLists: List<MusicLiteList> = emptyList(),
    val activeLiteListId: String = "",
)
