/*
 * Mixes four 16-bit mono sources (mic, two music decks and sound effects) into one clipped stereo
 * block. Producers push bytes into per-source ring buffers, and the volatile controls are set from
 * other threads. mixStereoFrames drains every buffer on each call and applies mic gating, ducking,
 * crossfade and optional bass boost. It also updates decaying peak meters that the UI can read.
 */
package com.obrifen.cast.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

class AudioMixer(private val sampleRate: Int) {
    private val micBuf = PcmRingBuffer(sampleRate * 4)
    private val musicABuf = PcmRingBuffer(sampleRate * 12)
    private val musicBBuf = PcmRingBuffer(sampleRate * 12)
    private val sfxBuf = PcmRingBuffer(sampleRate * 4)

    @Volatile var micGain: Float = 1.0f
    @Volatile var musicGain: Float = 0.9f
    @Volatile var duckingRatio: Float = 0.25f
    @Volatile var speaking: Boolean = false
    @Volatile var forceMuteMic: Boolean = false
    @Volatile var bassBoost: Float = 0.0f
    @Volatile var crossfade: Float = 0.0f
    @Volatile var peakMic: Float = 0f
        private set
    @Volatile var peakMusic: Float = 0f
        private set
    /**
     * Low-pass filter state for the bass boost, carried across calls so the filter runs
     * continuously between blocks.
     */
    private var bassLp = 0f

    fun clear() { micBuf.clear(); musicABuf.clear(); musicBBuf.clear(); sfxBuf.clear(); peakMic = 0f; peakMusic = 0f }
    fun clearMic() { micBuf.clear(); peakMic = 0f }
    fun musicFreeSpaceA(): Int = musicABuf.freeSpace()
    fun musicFreeSpaceB(): Int = musicBBuf.freeSpace()
    fun musicAvailableA(): Int = musicABuf.available()
    fun musicAvailableB(): Int = musicBBuf.available()

    fun pushMic(data: ByteArray, length: Int): Int = micBuf.write(data, 0, length)
    fun pushMusicA(data: ByteArray, length: Int): Int = musicABuf.write(data, 0, length)
    fun pushMusicB(data: ByteArray, length: Int): Int = musicBBuf.write(data, 0, length)
    fun pushSfx(data: ByteArray, length: Int): Int = sfxBuf.write(data, 0, length)
    /**
     * Feeds deck A, so single-deck callers are heard only while crossfade is below 1.
     */
    fun pushMusic(data: ByteArray, length: Int): Int = pushMusicA(data, length)

    /**
     * outStereoShorts must hold at least maxFrames*2 shorts. The call returns 0 only when every
     * buffer is empty. Otherwise it returns maxFrames, and sources that ran short are padded with
     * silence.
     */
    fun mixStereoFrames(outStereoShorts: ShortArray, maxFrames: Int): Int {
        val monoBytes = maxFrames * 2
        val micRaw = ByteArray(monoBytes); val musicARaw = ByteArray(monoBytes)
        val musicBRaw = ByteArray(monoBytes); val sfxRaw = ByteArray(monoBytes)
        val micRead = micBuf.read(micRaw, 0, monoBytes)
        val musicARead = musicABuf.read(musicARaw, 0, monoBytes)
        val musicBRead = musicBBuf.read(musicBRaw, 0, monoBytes)
        val sfxRead = sfxBuf.read(sfxRaw, 0, monoBytes)
        if (micRead == 0 && musicARead == 0 && musicBRead == 0 && sfxRead == 0) return 0
        pad(micRaw, micRead, monoBytes); pad(musicARaw, musicARead, monoBytes)
        pad(musicBRaw, musicBRead, monoBytes); pad(sfxRaw, sfxRead, monoBytes)
        val frames = monoBytes / 2
        val mic = toShorts(micRaw, frames); val musicA = toShorts(musicARaw, frames)
        val musicB = toShorts(musicBRaw, frames); val sfx = toShorts(sfxRaw, frames)
        // The mic is audible only while speaking is true and forceMuteMic is false.
        val mg = when { forceMuteMic || !speaking -> 0f; else -> micGain }
        val duck = if (speaking) duckingRatio else 1f
        val fade = crossfade.coerceIn(0f, 1f)
        // Crossfade splits the ducked music gain between the decks. Example: musicGain 0.9,
        // speaking with ratio 0.25 and fade 0.3 give ag = 0.1575 and bg = 0.0675.
        val ag = musicGain * duck * (1f - fade); val bg = musicGain * duck * fade
        val boost = bassBoost.coerceIn(0f, 1f)
        var maxMic = 0; var maxMusic = 0
        for (i in 0 until frames) {
            val mi = abs(mic[i].toInt()); val msa = abs(musicA[i].toInt()); val msb = abs(musicB[i].toInt())
            if (mi > maxMic) maxMic = mi
            // The music peak uses the summed magnitude of both decks, and this sum is halved when
            // normalised below.
            if (msa + msb > maxMusic) maxMusic = msa + msb
            val summed = (mic[i] * mg).toInt() + (musicA[i] * ag).toInt() + (musicB[i] * bg).toInt() + sfx[i]
            // A one-pole low-pass (new = 0.92·old + 0.08·input) isolates the low end. That signal
            // is added back scaled by boost×1.4, and below 0.01 the filter is skipped and its
            // state is left frozen.
            val s = if (boost > 0.01f) { bassLp = 0.92f * bassLp + 0.08f * summed; (summed + bassLp * boost * 1.4f).toInt() } else summed
            val v = when {
                s > Short.MAX_VALUE -> Short.MAX_VALUE.toInt()
                s < Short.MIN_VALUE -> Short.MIN_VALUE.toInt()
                else -> s
            }.toShort()
            // The mono result is written to both channels of the interleaved output.
            outStereoShorts[i * 2] = v; outStereoShorts[i * 2 + 1] = v
        }
        // Each meter holds the larger of this block's normalised peak and 82% of the previous
        // value, so a sudden loud block shows at once while the reading falls off gradually
        // afterwards.
        peakMic = max(maxMic / 32768f, peakMic * 0.82f).coerceIn(0f, 1f)
        peakMusic = max((maxMusic / 2) / 32768f, peakMusic * 0.82f).coerceIn(0f, 1f)
        return frames
    }

    private fun pad(buf: ByteArray, got: Int, need: Int) { for (i in got until need) buf[i] = 0 }
    private fun toShorts(bytes: ByteArray, frames: Int): ShortArray {
        val out = ShortArray(frames)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }
}
