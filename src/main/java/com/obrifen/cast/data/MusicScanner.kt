package com.obrifen.cast.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile

/**
 * Finds the device's audio: every track the media store lists (Downloads, Music …) plus the audio
 * files under the picked SAF folder. A uri found twice is listed once.
 */
object MusicScanner {
    private val audioExt = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac")

    fun scanAll(context: Context, tree: String): List<MusicTrack> {
        val found = LinkedHashMap<String, MusicTrack>()
        // Without the storage grant or a media provider the query fails; the folder still counts.
        runCatching {
            val base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val cols = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME)
            context.contentResolver.query(base, cols, null, null, MediaStore.Audio.Media.TITLE)?.use { c ->
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(base, c.getLong(0)).toString()
                    val name = c.getString(2).orEmpty()
                    found[uri] = MusicTrack(uri, c.getString(1).orEmpty().ifBlank { name.substringBeforeLast('.') }, name)
                }
            }
        }
        if (tree.isNotBlank()) runCatching {
            DocumentFile.fromTreeUri(context, Uri.parse(tree))?.let { walk(it, found) }
        }
        return found.values.toList()
    }

    private fun walk(dir: DocumentFile, found: MutableMap<String, MusicTrack>) {
        for (f in dir.listFiles()) {
            val name = f.name.orEmpty()
            if (f.isDirectory) walk(f, found)
            else if (f.type?.startsWith("audio/") == true || name.substringAfterLast('.').lowercase() in audioExt) {
                found[f.uri.toString()] = MusicTrack(f.uri.toString(), name.substringBeforeLast('.'), name)
            }
        }
    }
}
