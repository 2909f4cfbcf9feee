/*
 * Launches the given tree picker with a null input, so no start location is passed.
 */
package com.obrifen.cast.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal fun pickFolderAction(treePicker: ManagedActivityResultLauncher<Uri?, Uri?>) {
    treePicker.launch(null)
}
