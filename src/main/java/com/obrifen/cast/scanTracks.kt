/*
 * Runs a full library scan of the given folder tree through MusicScanner, using the application
 * context.
 */
package com.obrifen.cast

import android.app.Application

import com.obrifen.cast.data.MusicScanner
import com.obrifen.cast.data.MusicTrack

fun CastViewModel.scanTracks(tree: String): List<MusicTrack> = MusicScanner.scanAll(getApplication<Application>(), tree)
