/*
 * Encodes 16-bit stereo PCM to MP3 through LAME and passes each non-empty block of output bytes to
 * onFrame as a fresh copy. start builds the encoder. encodePcmStereo splits interleaved samples
 * into reusable left and right arrays before encoding. flush pushes out what LAME still holds, and
 * stop does the same before closing it. Encoding and flushing do nothing until start has run.
 */
package com.obrifen.cast.encoder

import com.naman14.androidlame.AndroidLame
import com.naman14.androidlame.LameBuilder

/**
 * MP3 encoding via LAME (androidlame). Emits complete MP3 frames to onFrame.
 */
class Mp3Encoder(
    private val sampleRate: Int,
    private val bitrateKbps: Int,
    private val onFrame: (ByteArray) -> Unit,
) {
    private var lame: AndroidLame? = null
    /**
     * One output buffer is shared by encode and flush, so bytes are copied before onFrame and
     * later calls cannot overwrite what a callback received.
     */
    private val mp3Buf = ByteArray(15392)
    private var left = ShortArray(0)
    private var right = ShortArray(0)

    fun start() {
        lame = LameBuilder()
            .setInSampleRate(sampleRate)
            .setOutChannels(2)
            .setOutBitrate(bitrateKbps.coerceIn(64, 320))
            .setOutSampleRate(sampleRate)
            .setMode(LameBuilder.Mode.STEREO)
            .setQuality(2)
            .build()
    }

    fun encodePcmStereo(pcmInterleaved: ShortArray, frames: Int) {
        val encoder = lame ?: return
        if (frames <= 0) return
        // The channel arrays only grow, and only their first frames entries are filled and
        // encoded.
        if (left.size < frames) {
            left = ShortArray(frames)
            right = ShortArray(frames)
        }
        var src = 0
        for (i in 0 until frames) {
            left[i] = pcmInterleaved[src++]
            right[i] = pcmInterleaved[src++]
        }
        val written = encoder.encode(left, right, frames, mp3Buf)
        if (written > 0) {
            onFrame(mp3Buf.copyOf(written))
        }
    }

    fun flush() {
        val encoder = lame ?: return
        var written = 0
        try {
            // The flush method name differs between library versions, so look it up reflectively.
            val flush = encoder.javaClass.methods.firstOrNull {
                it.name.equals("lameFlush", ignoreCase = true) ||
                    it.name.equals("flush", ignoreCase = true)
            }
            (flush?.invoke(encoder, mp3Buf) as? Int)?.let { written = it }
        } catch (_: Exception) {}
        if (written > 0) {
            onFrame(mp3Buf.copyOf(written))
        }
    }

    fun stop() {
        try {
            // Flushing before close sends audio still held by LAME to onFrame.
            flush()
        } catch (_: Exception) {}
        try {
            lame?.close()
        } catch (_: Exception) {}
        lame = null
    }
}
