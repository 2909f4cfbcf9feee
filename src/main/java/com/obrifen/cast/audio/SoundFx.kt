/*
 * Synthesizes each SfxKind as 16-bit mono PCM from sine tones and pseudo-random noise, with no
 * external audio files. render picks a duration per kind and fills a ShortArray of that many
 * samples, either through a shared generator or an inline loop. It then packs that array into
 * bytes, little-endian. Every generator scales its samples to -1..1 times gain and passes them
 * through clip, so out-of-range values saturate rather than wrap.
 */
package com.obrifen.cast.audio

import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * FX efektlerini harici ses kütüphanesine ihtiyaç duymadan sentezler.
 * Çıktı: 16-bit mono PCM.
 */
object SoundFx {

    fun render(kind: SfxKind, sampleRate: Int, gain: Float = 0.55f): ByteArray {
        val durationSec = when (kind) {
            SfxKind.BIP -> 0.18
            SfxKind.DROP -> 0.55
            SfxKind.ALKIS -> 1.2
            SfxKind.JINGLE_STING -> 0.7
            SfxKind.HORN -> 0.9
            SfxKind.LAUGH -> 1.0
            SfxKind.WHOOSH -> 0.65
            SfxKind.NEWS_STING -> 0.85
        }
        // The sample count is duration times rate, at least 1; for example, DROP at 44100 Hz gives
        // 24255 samples, which is 48510 bytes.
        val n = (durationSec * sampleRate).toInt().coerceAtLeast(1)
        val out = ShortArray(n)

        when (kind) {
            SfxKind.BIP -> toneSweep(out, sampleRate, 880.0, 880.0, gain)
            SfxKind.DROP -> toneSweep(out, sampleRate, 420.0, 100.0, gain)
            SfxKind.ALKIS -> noiseBursts(out, sampleRate, gain)
            SfxKind.JINGLE_STING -> notes(out, sampleRate, doubleArrayOf(523.25, 659.25, 783.99, 1046.5), gain)
            SfxKind.HORN -> {
                // Horn-like two-tone sound
                for (i in 0 until n) {
                    val t = i.toDouble() / sampleRate
                    // A linear fade that stops at 0.15, so the horn keeps some level up to its
                    // end.
                    val env = (1.0 - i.toDouble() / n).coerceAtLeast(0.15)
                    val s = (sin(2 * Math.PI * 440 * t) +
                             0.5 * sin(2 * Math.PI * 554 * t)).let { it * 0.55 }
                    out[i] = clip(s * env * gain)
                }
            }
            SfxKind.LAUGH -> {
                // Short staccato chuckles (LCG noise)
                var seed = 991L
                for (i in 0 until n) {
                    seed = seed * 1103515245 + 12345
                    // A 6 Hz wobble between 0.2 and 1.0, gated to 0.9 or 0.25 in alternating
                    // eighth-second blocks.
                    val amp = (sin(2 * Math.PI * 6 * i / sampleRate).let { it * 0.4 } + 0.6) *
                              (if ((i / (sampleRate/8)) % 2 == 0) 0.9 else 0.25)
                    // Long arithmetic wraps on overflow; bits 16 to 30 then give 0..32767, which
                    // maps to -0.5..0.5.
                    val s = (((seed shr 16) and 0x7fffL) / 32768.0 - 0.5) * amp * gain
                    out[i] = clip(s * 1.3)
                }
            }
            SfxKind.WHOOSH -> {
                for (i in 0 until n) {
                    val t = i.toDouble() / n
                    // The frequency rises from 200 to 2000 Hz across the sound; the phase is its
                    // integral. The sine envelope is 0 at both ends and 1 in the middle.
                    val sweep = (sin(2 * Math.PI * (200.0 + 900.0 * t) * (i.toDouble()/sampleRate)))
                    val env = sin(Math.PI * t)
                    out[i] = clip(sweep * env * gain * 0.7)
                }
            }
            SfxKind.NEWS_STING -> notes(out, sampleRate, doubleArrayOf(392.0, 523.25, 659.25, 784.0, 1046.5), gain)
        }
        // Low byte first, the same little-endian order that PcmRingBuffer.writeShorts uses.
        val bytes = ByteArray(out.size * 2)
        for (i in out.indices) {
            val s = out[i].toInt()
            bytes[i * 2] = (s and 0xff).toByte()
            bytes[i * 2 + 1] = ((s shr 8) and 0xff).toByte()
        }
        return bytes
    }

    private fun toneSweep(out: ShortArray, sr: Int, f0: Double, f1: Double, gain: Float) {
        val n = out.size
        for (i in 0 until n) {
            val t = i.toDouble() / n
            val f = f0 + (f1 - f0) * t
            // The phase is the integral of the frequency, f0 to f times the time. The amplitude
            // falls linearly from 1 to 0 over the sound.
            val sample = sin(2 * Math.PI * (f0 + f) / 2 * (i.toDouble()/sr)) * (1.0 - t)
            out[i] = clip(sample * gain)
        }
    }

    private fun noiseBursts(out: ShortArray, sr: Int, gain: Float) {
        val n = out.size
        // LCG noise source
        var seed = 1234567L
        for (i in 0 until n) {
            seed = seed * 1103515245 + 12345
            // Loud and quiet blocks alternate every 1/18 s, for example every 2450 samples at
            // 44100 Hz.
            val burstGate = if ((i / (sr/18)) % 2 == 0) 1.0 else 0.35
            val env = 1.0 - i.toDouble() / n
            val s = (((seed shr 16) and 0x7fffL) / 32768.0 - 0.5) * burstGate * env
            out[i] = clip(s * gain * 1.4)
        }
    }

    private fun notes(out: ShortArray, sr: Int, freqs: DoubleArray, gain: Float) {
        val n = out.size
        // Each note gets an equal slice and fades from 1 to 0 within it. The index is capped, so
        // samples left over from the integer division reuse the last note.
        val seg = (n / freqs.size).coerceAtLeast(1)
        for (i in 0 until n) {
            val fi = (i / seg).coerceAtMost(freqs.lastIndex)
            val t = (i % seg).toDouble() / seg
            val env = 1.0 - t
            val s = sin(2 * Math.PI * freqs[fi] * (i.toDouble()/sr)) * env
            out[i] = clip(s * gain)
        }
    }

    /**
     * Full scale is 32767; for example, 1.2 becomes 39320, which is coerced to 32767.
     */
    private fun clip(v: Double): Short = (v * 32767).toInt().coerceIn(-32768, 32767).toShort()
}
