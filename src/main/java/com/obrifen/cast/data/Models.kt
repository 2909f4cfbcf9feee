package com.obrifen.cast.data

/** Hesap aktif ve Lite disinda bir planda mi? */
fun CastMp3Api.Account.toProFlag(): Boolean {
    if (!active) return false
    // Case and underscores are normalized, so "IRCMEDIA_LITE" also counts as Lite.
    val p = planSlug.lowercase().replace('_', '-')
    return p != "ircmedia-lite"
}
