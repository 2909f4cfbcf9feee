/*
 * Encodes 16-bit stereo PCM to AAC-LC with an Android MediaCodec encoder and passes each encoded
 * packet to onAdts with a 7-byte ADTS header in front. start creates the codec. encodePcmStereo
 * fills input buffers and drains ready output after each one. flush queues end-of-stream and
 * drains the rest. stop releases the codec. Encode and flush do nothing before start or after
 * stop.
 */
package com.obrifen.cast.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * MediaCodec AAC-LC encoder. Emits ADTS frames via onAdts callback.
 * Feed 16-bit stereo interleaved PCM.
 */
class AacEncoder(
    private val sampleRate: Int,
    private val bitrate: Int,
    private val onAdts: (ByteArray) -> Unit,
) {
    private var codec: MediaCodec? = null
    /**
     * Microseconds of audio queued so far, used as the next input buffer's presentation time and
     * reset to zero on each start.
     */
    private var presentationUs = 0L

    @Throws(IOException::class)
    fun start() {
        // Releases any codec left from an earlier start, so start can be called again without
        // keeping two codecs.
        stop()
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            sampleRate,
            2
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate)
        }
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
        presentationUs = 0L
    }

    fun encodePcmStereo(pcm: ShortArray, frames: Int) {
        val c = codec ?: return
        if (frames <= 0) return
        // Each frame is two channels of two bytes, so pcm must hold at least frames * 2 samples.
        val bytes = ByteArray(frames * 4)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).apply {
            for (i in 0 until frames * 2) putShort(pcm[i])
        }
        var offset = 0
        while (offset < bytes.size) {
            // Waits up to 20 ms for a free input buffer; if none frees, the rest of this call's
            // samples are not queued.
            val idx = c.dequeueInputBuffer(20_000)
            if (idx < 0) break
            val input = c.getInputBuffer(idx) ?: break
            input.clear()
            val chunk = minOf(input.capacity(), bytes.size - offset)
            input.put(bytes, offset, chunk)
            val pts = presentationUs
            // Integer division truncates, so 1024 frames (4096 bytes) at 44100 Hz add 23219 µs.
            presentationUs += (chunk / 4) * 1_000_000L / sampleRate
            c.queueInputBuffer(idx, 0, chunk, pts, 0)
            offset += chunk
            drain(c)
        }
    }

    fun flush() {
        val c = codec ?: return
        val idx = c.dequeueInputBuffer(20_000)
        if (idx >= 0) {
            c.queueInputBuffer(idx, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        // Without a queued end-of-stream marker none comes back, so only what is ready is drained.
        drain(c, untilEos = idx >= 0)
    }

    fun stop() {
        // Separate try blocks, so a codec whose stop throws is still released.
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
    }

    private fun drain(c: MediaCodec, untilEos: Boolean = false) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // During encoding the poll does not wait and stops at the first try-again; from flush
            // it waits 20 ms per poll and loops until the end-of-stream buffer arrives.
            val idx = c.dequeueOutputBuffer(info, if (untilEos) 20_000 else 0)
            when {
                idx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!untilEos) break
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { }
                idx >= 0 -> {
                    val output = c.getOutputBuffer(idx)
                    if (output != null && info.size > 0) {
                        val raw = ByteArray(info.size)
                        output.position(info.offset)
                        output.get(raw)
                        // Codec-config buffers are not forwarded, since every ADTS header carries
                        // profile, rate and channel count itself.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            onAdts(addAdtsHeader(raw, sampleRate, 2))
                        }
                    }
                    c.releaseOutputBuffer(idx, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
                else -> break
            }
        }
    }

    companion object {
        fun addAdtsHeader(packet: ByteArray, sampleRate: Int, channels: Int): ByteArray {
            val fullLen = packet.size + 7
            val adts = ByteArray(fullLen)
            // Sample rates missing from the table fall back to index 4.
            val freqIdx = when (sampleRate) {
                96000 -> 0
                88200 -> 1
                64000 -> 2
                48000 -> 3
                44100 -> 4
                32000 -> 5
                24000 -> 6
                22050 -> 7
                16000 -> 8
                12000 -> 9
                11025 -> 10
                8000 -> 11
                else -> 4
            }
            adts[0] = 0xFF.toByte()
            adts[1] = 0xF9.toByte()
            // The profile field holds object type minus one, so AAC-LC (2) is written as 1.
            adts[2] = (((2 - 1) shl 6) + (freqIdx shl 2) + (channels shr 2)).toByte()
            // The 13-bit frame length counts header plus payload and spans bytes 3 to 5: a
            // 300-byte packet gives 307, so byte 4 is 38 and byte 5 is 127.
            adts[3] = (((channels and 3) shl 6) + (fullLen shr 11)).toByte()
            adts[4] = ((fullLen and 0x7FF) shr 3).toByte()
            adts[5] = (((fullLen and 7) shl 5) + 0x1F).toByte()
            adts[6] = 0xFC.toByte()
            System.arraycopy(packet, 0, adts, 7, packet.size)
            return adts
        }
    }
}
