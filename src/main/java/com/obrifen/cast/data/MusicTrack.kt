package com.obrifen.cast.data

/** Bir ses dosyasi: oynatilacak URI, gosterilen baslik ve dosya adi. */
data class MusicTrack(val uri: String, val title: String, val displayName: String = "")

/** Hafif muzik listesi (Liste1, Liste2 …): sirali parcalar. */
data class MusicLiteList(
    val id: String,
    val name: String,
    val tracks: List<MusicTrack> = emptyList(),
    val createdAtMs: Long = System.currentTimeMillis(),
) {
    val count: Int get() = tracks.size
}
