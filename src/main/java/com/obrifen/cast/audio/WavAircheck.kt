/*
 * Records the broadcast mix to a 16-bit stereo PCM WAV file. start opens a temporary file in the
 * cache directory and writes a zeroed 44-byte header. writeStereo appends little-endian samples
 * and counts the bytes. finishToDownloads closes the stream, overwrites the header with the real
 * sizes, copies the file into Downloads and deletes the temporary copy. All three public methods
 * are synchronized on the instance, so audio-thread writes cannot interleave with finishing. A
 * null out means no recording is open.
 */
package com.obrifen.cast.audio

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Aircheck: yayin mixi 16-bit stereo PCM WAV olarak kaydedilir. Kayit sirasinda cacheDir'deki
 * gecici dosyaya yazilir; bitince basligi duzeltilip Indirilenler/IRCMedia-Aircheck'e kopyalanir.
 */
class WavAircheck(private val context: Context, private val sampleRate: Int) {
    private var file: File? = null
    private var out: BufferedOutputStream? = null
    /**
     * PCM bytes written after the header; header() builds both size fields from this count.
     */
    private var dataBytes = 0L
    /**
     * Conversion buffer reused across calls and grown only when a larger block arrives, so a
     * steady block size never allocates.
     */
    private var buf = ByteArray(0)

    @Synchronized
    fun start(): Boolean = try {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val f = File(context.cacheDir, "aircheck_$stamp.wav")
        // The 44-byte header is written as a placeholder; its sizes are filled in on finish.
        out = f.outputStream().buffered(64 * 1024).also { it.write(ByteArray(44)) }
        file = f
        dataBytes = 0
        true
    } catch (_: Exception) {
        false
    }

    /** [frames] stereo frames, i.e. frames * 2 interleaved samples of [pcm]. */
    @Synchronized
    fun writeStereo(pcm: ShortArray, frames: Int) {
        // With no open recording the block is dropped silently.
        val o = out ?: return
        // Each frame is 4 bytes (two channels × two bytes). For example, 1024 frames read 2048
        // samples and write 4096 bytes.
        val n = frames * 4
        if (buf.size < n) buf = ByteArray(n)
        for (i in 0 until frames * 2) {
            val v = pcm[i].toInt()
            // Low byte first, as WAV PCM is little-endian. For example, 0x1234 becomes 0x34, 0x12,
            // and -1 becomes 0xFF, 0xFF.
            buf[2 * i] = v.toByte()
            buf[2 * i + 1] = (v shr 8).toByte()
        }
        o.write(buf, 0, n)
        dataBytes += n
    }

    /** Closes the file and copies it to Downloads/IRCMedia-Aircheck; null if nothing was saved. */
    @Synchronized
    fun finishToDownloads(): Uri? {
        val o = out ?: return null
        val f = file ?: return null
        // Cleared first, so any writeStereo after this call sees null and returns.
        out = null
        return try {
            o.close()
            // A new RandomAccessFile starts at offset 0, so the 44 bytes replace only the
            // placeholder and leave the samples untouched.
            RandomAccessFile(f, "rw").use { it.write(header()) }
            copyToDownloads(f)
        } catch (_: Exception) {
            null
        } finally {
            // Runs after both success and failure, so the cache file never outlives the call.
            f.delete()
        }
    }

    private fun header(): ByteArray {
        // RIFF sizes are unsigned 32-bit. The cap keeps 36 + data within 0xFFFFFFFF. Above
        // Int.MAX_VALUE, toInt yields a negative Int whose bit pattern is still the unsigned size.
        val data = dataBytes.coerceAtMost(0xFFFFFFFFL - 36).toInt()
        // The RIFF size is 36 + data (file length minus 8). fmt is 16 bytes: format 1 (PCM), 2
        // channels, the sample rate, byte rate = rate × 4, block align 4 and 16 bits. For example,
        // 48000 Hz gives a byte rate of 192000.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2)
            .putInt(sampleRate).putInt(sampleRate * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(data)
            .array()
    }

    private fun copyToDownloads(f: File): Uri? {
        // API 29 and above go through MediaStore with RELATIVE_PATH. Older versions write straight
        // into the public Downloads directory.
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$DIR")
            }
            val cr = context.contentResolver
            // A failed insert or stream returns null, which finishToDownloads passes on as
            // "nothing saved".
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            val os = cr.openOutputStream(uri) ?: return null
            os.use { o -> f.inputStream().use { it.copyTo(o) } }
            return uri
        }
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR)
        dir.mkdirs()
        return Uri.fromFile(f.copyTo(File(dir, f.name), overwrite = true))
    }

    private companion object {
        const val DIR = "IRCMedia-Aircheck"
    }
}
