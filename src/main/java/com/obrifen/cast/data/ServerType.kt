/*
 * Lists the streaming server protocols, gives each one a display label, and maps stored strings
 * back to a type.
 */
package com.obrifen.cast.data

enum class ServerType {
    SHOUTCAST_V1,
    SHOUTCAST_V2_5,
    SHOUTCAST_V2_6,
    ICECAST_V2;

    fun label(): String = when (this) {
        SHOUTCAST_V1 -> "Shoutcast v1 (MP3)"
        SHOUTCAST_V2_5 -> "Shoutcast v2.5 (MP3)"
        SHOUTCAST_V2_6 -> "Shoutcast v2.6 (MP3)"
        ICECAST_V2 -> "Icecast v2 (MP3)"
    }

    companion object {
        /**
         * Known names match without regard to case, including the shorter SHOUTCAST and ICECAST
         * forms. Any other string, empty included, yields SHOUTCAST_V1 instead of throwing.
         */
        fun fromStored(raw: String): ServerType = when (raw.uppercase()) {
            "SHOUTCAST" -> SHOUTCAST_V1
            "SHOUTCAST_V1" -> SHOUTCAST_V1
            "SHOUTCAST_V2_5" -> SHOUTCAST_V2_5
            "SHOUTCAST_V2_6" -> SHOUTCAST_V2_6
            "ICECAST" -> ICECAST_V2
            "ICECAST_V2" -> ICECAST_V2
            // Eski isim: v2 → v2.5
            "SHOUTCAST_V2" -> SHOUTCAST_V2_5
            else -> runCatching { valueOf(raw) }.getOrDefault(SHOUTCAST_V1)
        }
    }
}
