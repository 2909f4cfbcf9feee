package com.obrifen.cast.data

/** Yayin baglantisinin durumu. */
enum class CastConnectionState { IDLE, LIVE, ERROR }
