package com.obrifen.cast.data

/**
 * Baglanti olay gunlugu satiri: zaman + olay etiketi.
 */
data class ConnectionEvent(val atMs: Long, val label: String)
