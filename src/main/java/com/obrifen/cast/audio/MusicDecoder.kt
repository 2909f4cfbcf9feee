package com.obrifen.cast.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Bir muzik parcasini (content:// / dosya ya da http/https) MediaCodec ile cozer ve
 * PCM 16-bit mono olarak geri cagirir. Worker thread uzerinde calisir.
 */
class MusicDecoder(
    private val context: Context,
    private val targetSampleRate: Int,
    private val onPcm: (pcm: ByteArray, length: Int) -> Unit,
    private val onEnded: () -> Unit,
    private val onError: (String) -> Unit,
    // The deck's free and still unplayed bytes: PCM is handed on only when it fits, and the end is
    // reported once the deck has played it all, so a track lasts its own length.
    private val freeSpace: () -> Int,
    private val unplayed: () -> Int
) {
    // Each worker checks that it is still the current one, so a worker that outlives stop()'s join
    // stays stopped when the next track starts.
    @Volatile private var current: Thread? = null
    private val running get() = Thread.currentThread() === current
    private var worker: Thread? = null

    fun start(uri: Uri) {
        // Stopping first keeps a single worker feeding the callbacks, even when the old one is still
        // finishing after the join's 800 ms.
        stop()
        // As a daemon, this thread does not keep the process alive. onPcm, onEnded and onError all
        // run on this thread, not the caller's.
        worker = thread(start = false, name = "MusicDecoder", isDaemon = true) {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null
            try {
                // HTTP icin tarayici benzeri User-Agent ve Referer basliklari eklenir;
                // YouTube ile ilgili hostlar icin YouTube Referer/Origin kullanilir.
                val scheme = uri.scheme?.lowercase() ?: ""
                if (scheme == "http" || scheme == "https") {
                    val host = (uri.host ?: "").lowercase()
                    val isYouTube = host.contains("youtube") ||
                        host.contains("googlevideo") ||
                        host.contains("ytimg") ||
                        host.contains("piped")
                    val headers = mutableMapOf(
                        "User-Agent" to "Mozilla/5.0 (Linux; Android 13) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/120.0.0.0 Mobile Safari/537.36",
                        "Accept" to "*/*"
                    )
                    if (isYouTube) {
                        headers["Referer"] = "https://www.youtube.com/"
                        headers["Origin"] = "https://www.youtube.com"
                    } else {
                        headers["Referer"] = "https://castapp.example/"
                    }
                    extractor.setDataSource(uri.toString(), headers)
                } else {
                    extractor.setDataSource(context, uri, null)
                }

                var trackIndex = -1
                var format: MediaFormat? = null
                // Only the first track whose MIME type starts with "audio/" is decoded; any other
                // track is ignored.
                for (i in 0 until extractor.trackCount) {
                    val f = extractor.getTrackFormat(i)
                    val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                    if (mime.startsWith("audio/")) {
                        trackIndex = i; format = f; break
                    }
                }
                // Returning from the thread lambda still runs the finally block, so the extractor
                // is released.
                if (trackIndex < 0 || format == null) {
                    onError("Ses parcasi bulunamadi"); return@thread
                }
                extractor.selectTrack(trackIndex)
                // The !! cannot fail, because a track is only chosen after its MIME type was read
                // as "audio/...".
                val mime = format.getString(MediaFormat.KEY_MIME)!!
                // If the format gives no sample rate, the target rate is assumed, so
                // toMonoResampled leaves the rate unchanged; a missing channel count is taken as
                // mono.
                var srcRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else targetSampleRate
                var srcChannels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1

                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(format, null, null, 0)
                codec.start()

                val bufInfo = MediaCodec.BufferInfo()
                var inputDone = false; var outputDone = false
                val timeoutUs = 10_000L

                // The loop ends at end of stream or when stop() clears running, whichever comes
                // first.
                while (running && !outputDone) {
                    if (!inputDone) {
                        val inIdx = codec.dequeueInputBuffer(timeoutUs)
                        if (inIdx >= 0) {
                            val ib = codec.getInputBuffer(inIdx)!!
                            val n = extractor.readSampleData(ib, 0)
                            // A negative size means the extractor has no more samples. An empty
                            // input buffer with the end-of-stream flag lets the codec drain its
                            // remaining output.
                            if (n < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(inIdx, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // A format change (HE-AAC, for one) gives the real rate and channel count; other
                    // negative indices (try again later, buffer changes) are skipped, and the loop
                    // polls again.
                    val outIdx = codec.dequeueOutputBuffer(bufInfo, timeoutUs)
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = codec.outputFormat
                        if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            srcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            srcChannels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    if (outIdx >= 0) {
                        val outBuf = codec.getOutputBuffer(outIdx)
                        // After stop(), decoded data is discarded, but the buffer is still
                        // released below.
                        if (outBuf != null && bufInfo.size > 0 && running) {
                            val chunk = ByteArray(bufInfo.size)
                            outBuf.position(bufInfo.offset)
                            outBuf.get(chunk)
                            val pcm = toMonoResampled(chunk, srcChannels, srcRate, targetSampleRate)
                            waitWhile { freeSpace() < pcm.size }
                            if (pcm.isNotEmpty() && running) onPcm(pcm, pcm.size)
                        }
                        // Every dequeued output buffer must be returned, including skipped ones,
                        // or the codec runs out of output buffers.
                        codec.releaseOutputBuffer(outIdx, false)
                        if (bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
                // A stopped decode reports neither end nor error.
                waitWhile { unplayed() > 0 }
                if (running) onEnded()
            } catch (e: Exception) {
                onError(e.message ?: "Muzik cozumleme hatasi")
            } finally {
                // These are separate try blocks, so the codec and the extractor are released even if
                // stopping the codec throws.
                try { codec?.stop() } catch (_: Exception) {}
                try { codec?.release() } catch (_: Exception) {}
                try { extractor.release() } catch (_: Exception) {}
            }
        }.also { current = it; it.start() }
    }

    fun stop() {
        current = null
        // The join waits at most 800 ms, so the old worker may still be finishing after this
        // returns.
        try { worker?.join(800) } catch (_: Exception) {}
        worker = null
    }

    /** Waits while [cond] holds; stop() ends the wait at once. */
    private fun waitWhile(cond: () -> Boolean) {
        while (running && cond()) Thread.sleep(10)
    }

    /** Tek kanala indir + isteneni yeniden ornekle (basit dogrusal interpolasyon). */
    private fun toMonoResampled(pcm: ByteArray, channels: Int, srcRate: Int, dstRate: Int): ByteArray {
        if (pcm.isEmpty()) return pcm
        // The input is read as 16-bit little-endian samples; an odd trailing byte is dropped.
        val shorts = ShortArray(pcm.size / 2)
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)

        val mono = if (channels > 1) {
            // A trailing partial frame is dropped. The sum is kept in an Int so adding channels
            // cannot overflow a Short.
            val out = ShortArray(shorts.size / channels)
            for (i in out.indices) {
                var sum = 0
                for (c in 0 until channels) sum += shorts[i * channels + c]
                out[i] = (sum / channels).toShort()
            }
            out
        } else shorts

        val resampled = if (srcRate == dstRate || mono.isEmpty()) mono
        else {
            val ratio = srcRate.toDouble() / dstRate.toDouble()
            // Example: 4410 mono samples from 44100 Hz to 48000 Hz gives ratio 0.91875 and newLen
            // 4800. Each chunk is resampled on its own, and pos restarts at 0 for every chunk.
            val newLen = (mono.size / ratio).toInt().coerceAtLeast(1)
            val out = ShortArray(newLen)
            var pos = 0.0
            for (i in 0 until newLen) {
                val idx = pos.toInt().coerceIn(0, mono.size - 1)
                val frac = (pos - idx).toFloat()
                val a = mono[idx].toInt()
                // At the last sample, b equals a, so the value is held rather than read out of
                // bounds.
                val b = mono[(idx + 1).coerceAtMost(mono.size - 1)].toInt()
                out[i] = (a + (b - a) * frac).toInt().toShort()
                pos += ratio
            }
            out
        }
        val out = ByteArray(resampled.size * 2)
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(resampled)
        return out
    }

}
