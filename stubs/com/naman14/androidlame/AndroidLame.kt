// A stand-in for the Android LAME wrapper com.naman14:androidlame (not published on Maven), for this
// test host: the same calls, the encoding done by the pure-Java LAME port de.sciss:jump3r.
package com.naman14.androidlame

import de.sciss.jump3r.lowlevel.LameEncoder
import javax.sound.sampled.AudioFormat

class AndroidLame(b: LameBuilder) {
    private val channels = if (b.chMode == LameBuilder.Mode.MONO) 1 else b.channels.coerceIn(1, 2)
    private val lame = AudioFormat(b.inRate.toFloat(), 16, channels, true, false).let { src ->
        val mode = when (b.chMode) {
            LameBuilder.Mode.STEREO -> LameEncoder.CHANNEL_MODE_STEREO
            LameBuilder.Mode.JSTEREO -> LameEncoder.CHANNEL_MODE_JOINT_STEREO
            LameBuilder.Mode.MONO -> LameEncoder.CHANNEL_MODE_MONO
            LameBuilder.Mode.DEFAULT -> LameEncoder.CHANNEL_MODE_AUTO
        }
        LameEncoder(src, b.kbps, mode, b.q, false).apply {
            // A set output rate is passed on, so LAME does not pick (and resample to) its own.
            if (b.outRate > 0) setFormat(src, AudioFormat(b.outRate.toFloat(), 16, channels, true, false))
        }
    }
    private var pcm = ByteArray(0)

    /** [samples] per channel; returns the number of MP3 bytes written to [mp3buf]. */
    fun encode(left: ShortArray, right: ShortArray, samples: Int, mp3buf: ByteArray): Int {
        val n = samples * channels * 2
        if (pcm.size < n) pcm = ByteArray(n)
        var j = 0
        for (i in 0 until samples) {
            for (c in 0 until channels) {
                val v = (if (c == 0) left[i] else right[i]).toInt()
                pcm[j++] = v.toByte()
                pcm[j++] = (v shr 8).toByte()
            }
        }
        return lame.encodeBuffer(pcm, 0, n, mp3buf)
    }

    fun flush(mp3buf: ByteArray): Int = lame.encodeFinish(mp3buf)

    fun close() = lame.close()
}
