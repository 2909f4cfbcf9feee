/*
 * Downloads a remote audio file fully into memory, names it as an .mp3 file, and stores it in the
 * Storage Access Framework folder the user picked, falling back to the shared Downloads
 * collection. saveToTree runs on the IO dispatcher and wraps every step in runCatching, so
 * network, SAF and MediaStore exceptions come back as a failed Result instead of being thrown.
 */
package com.obrifen.cast.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Indir ve secilen SAF klasorune `.mp3` uzantili kaydet. */
object SafDownload {

    /**
     * If treeUri is blank, only the Downloads copy is written and its Uri returned. Otherwise the
     * SAF Uri is returned, and the Downloads copy is a best-effort extra.
     */
    suspend fun saveToTree(
        context: Context,
        treeUri: String,
        fileUrl: String,
        displayTitle: String,
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            // Dosya adinda gecersiz karakterleri temizle, 80 karakterle sinirla
            val base = displayTitle.trim().ifBlank { "track" }
                .replace(Regex("""[\\/:*?"<>|]"""), "_")
                .take(80)
            // The 80-character cap is applied before the suffix, so names reach at most 84
            // characters. For example, "Live: Mix" becomes "Live_ Mix.mp3", and a title already
            // ending in ".MP3" is not given a second suffix.
            val fileName = if (base.endsWith(".mp3", ignoreCase = true)) base else "$base.mp3"

            // The whole body is read before any write, so both targets get the same bytes and a
            // failed download writes nothing.
            val bytes = downloadBytes(fileUrl)

            if (treeUri.isNotBlank()) {
                // The inner runCatching keeps a SAF failure from ending the outer block, so
                // control falls through to the Downloads write.
                val safOk = runCatching { writeToSaf(context, treeUri, fileName, bytes) }
                safOk.getOrNull()?.also {
                    // SAF basariliysa indirilenlere de kopya yaz, hatasi yok sayilir
                    runCatching { writeToDownloads(context, fileName, bytes) }
                    // The SAF Uri is returned even when the Downloads copy threw.
                    return@runCatching it
                }
                // SAF basarisizsa indirilenlere yaz
                return@runCatching writeToDownloads(context, fileName, bytes)
            }
            // Secim yoksa indirilenler
            writeToDownloads(context, fileName, bytes)
        }
    }

    /**
     * No status check is made here: for a response code of 400 or above, inputStream throws, and
     * saveToTree reports that as a failure. The read timeout limits each wait between reads, not
     * the whole download.
     */
    private fun downloadBytes(fileUrl: String): ByteArray {
        val conn = URL(fileUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 180_000
        conn.setRequestProperty("User-Agent", "IRCMedia/1.6")
        return conn.inputStream.use { it.readBytes() }
    }

    private fun writeToSaf(
        context: Context,
        treeUri: String,
        name: String,
        bytes: ByteArray,
    ): Uri {
        val dir = DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
            ?: throw IllegalStateException("Klasor erisilemiyor")
        // Deleting an existing file of the same name first lets createFile use that exact name
        // instead of picking a new one.
        dir.findFile(name)?.delete()
        val doc = dir.createFile("audio/mpeg", name)
            ?: throw IllegalStateException("Dosya olusturulamadi")
        // use returns Unit when a stream opens, so the elvis throws only when openOutputStream
        // gives null.
        context.contentResolver.openOutputStream(doc.uri)?.use { it.write(bytes) }
            ?: throw IllegalStateException("Yazma izni yok")
        return doc.uri
    }

    /**
     * On Q and later, the row is inserted under an IRCMedia subfolder of Downloads with IS_PENDING
     * set to 1 and is cleared to 0 after writing, so the entry is hidden while partly written.
     * Earlier versions insert into the external audio collection without these columns.
     */
    private fun writeToDownloads(
        context: Context,
        name: String,
        bytes: ByteArray,
    ): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "audio/mpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/IRCMedia")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("Indirilenler kaydi olusturulamadi")
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IllegalStateException("Indirilenler yazilamadi")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing first makes the update send only IS_PENDING, leaving the name, type and
            // path as inserted.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return uri
    }
}
