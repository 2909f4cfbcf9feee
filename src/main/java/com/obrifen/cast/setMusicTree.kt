/*
 * Adopts a user-chosen music folder: it tries to take persistable read and write access to the
 * URI, updates the UI path and label, saves the URI through repo, then rescans the library.
 */
package com.obrifen.cast

import android.app.Application
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.flow.update

suspend fun CastViewModel.applyMusicTree(uri: String) {
        // A failed permission grant is ignored, so the folder is still stored and scanned.
        try {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                Uri.parse(uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (_: Exception) {}
        val name = folderDisplayName(uri)
        _ui.update { it.copy(musicTreeUri = uri, musicFolderLabel = name) }
        repo.setMusicTreeUri(uri)
        refreshMusicLibrary()
    }
