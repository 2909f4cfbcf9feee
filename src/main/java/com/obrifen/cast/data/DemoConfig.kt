/*
 * Fixed demo stream target: host, port, bitrate and a 600-second cap.
 */
package com.obrifen.cast.data

/** Sabit demo hedefi. */
object DemoConfig {
    const val REMOTE_HOST = "stream.example"
    const val REMOTE_PORT = 8048
    const val BITRATE = 128
    const val MAX_SECONDS = 600 // 10 dk
}
