package com.obrifen.cast.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences DataStore (settings, profiles, lite lists, MP3 session). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cast_settings")
