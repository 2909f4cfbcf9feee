/*
 * Persists cast settings in a preferences DataStore: scalar options sit under individual keys,
 * while server profiles and lite music lists are serialized to JSON arrays held in string
 * preferences. Readers collect the settings flow, which decodes everything into one CastSettings
 * on each preferences change and fills defaults for absent keys. Writers either replace every key
 * at once through saveSettings or change a subset through targeted edits. Profile edits decode,
 * modify and re-encode the list inside a single edit block, so the read and the write happen in
 * one transaction. The companion's encode and decode helpers share field names that must stay in
 * step.
 */
package com.obrifen.cast.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * DataStore persistence. Profile list is serialized as JSON.
 */
class CastRepository(private val context: Context) {

    /**
     * The string names given to these keys are what is stored on disk; renaming one makes existing
     * installs read the default for that setting.
     */
    private val keyProfiles = stringPreferencesKey("profiles_json")
    private val keyActive = stringPreferencesKey("active_profile_id")
    private val keyMusicUri = stringPreferencesKey("music_tree_uri")
    private val keyMic = floatPreferencesKey("mic_gain")
    private val keyMusic = floatPreferencesKey("music_gain")
    private val keyDuck = floatPreferencesKey("ducking_ratio")
    private val keyMp3Session = stringPreferencesKey("mp3_session")
    private val keyMp3Email = stringPreferencesKey("mp3_email")
    private val keySetupDone = booleanPreferencesKey("setup_done")
    private val keyShuffle = booleanPreferencesKey("shuffle")
    private val keyLiteLists = stringPreferencesKey("music_lite_lists_json")
    private val keyActiveLite = stringPreferencesKey("music_active_lite_id")

    /**
     * Re-emits on every DataStore change and runs the mapping, JSON decoding included, on the IO
     * dispatcher through flowOn. Missing scalars take fixed defaults, such as 1f for both gains
     * and 0.25f for ducking.
     */
    val settings: Flow<CastSettings> = context.dataStore.data.map { prefs ->
        val rawProfiles = prefs[keyProfiles].orEmpty()
        val decoded = decodeProfiles(rawProfiles)

        // Falls back to the first stored profile, not the generated default one
        val active = prefs[keyActive].orEmpty()
            .ifBlank { decoded.firstOrNull()?.id.orEmpty() }

        // When nothing decodes, a default profile with a fresh random id is built on every
        // emission and is never written back. In that case active is an empty string, so it
        // matches no profile id.
        val profiles = decoded.ifEmpty { listOf(defaultProfile()) }

        CastSettings(
            profiles = profiles,
            activeProfileId = active,
            musicTreeUri = prefs[keyMusicUri].orEmpty(),
            micGain = prefs[keyMic] ?: 1f,
            musicGain = prefs[keyMusic] ?: 1f,
            duckingRatio = prefs[keyDuck] ?: 0.25f,
            mp3Session = prefs[keyMp3Session].orEmpty(),
            mp3Email = prefs[keyMp3Email].orEmpty(),
            setupDone = prefs[keySetupDone] ?: false,
            shuffle = prefs[keyShuffle] ?: false,
            liteLists = decodeLiteLists(prefs[keyLiteLists].orEmpty()),
            activeLiteListId = prefs[keyActiveLite].orEmpty()
        )
    }.flowOn(Dispatchers.IO)

    /**
     * Writes every key in one edit, so any field left stale in the passed CastSettings overwrites
     * the stored value. The lite lists go through encodeLiteLists and are therefore capped at 20
     * lists of 250 tracks.
     */
    suspend fun saveSettings(settings: CastSettings) {
        context.dataStore.edit { prefs ->
            prefs[keyProfiles] = encodeProfiles(settings.profiles)
            prefs[keyActive] = settings.activeProfileId
            prefs[keyMusicUri] = settings.musicTreeUri
            prefs[keyMic] = settings.micGain
            prefs[keyMusic] = settings.musicGain
            prefs[keyDuck] = settings.duckingRatio
            prefs[keyMp3Session] = settings.mp3Session
            prefs[keyMp3Email] = settings.mp3Email
            prefs[keySetupDone] = settings.setupDone
            prefs[keyShuffle] = settings.shuffle
            prefs[keyLiteLists] = encodeLiteLists(settings.liteLists)
            prefs[keyActiveLite] = settings.activeLiteListId
        }
    }

    suspend fun setMp3Auth(session: String, email: String) {
        context.dataStore.edit { prefs ->
            prefs[keyMp3Session] = session
            prefs[keyMp3Email] = email
        }
    }

    /**
     * The settings flow reads the removed keys back as empty strings through orEmpty.
     */
    suspend fun clearMp3Auth() {
        context.dataStore.edit { prefs ->
            prefs.remove(keyMp3Session)
            prefs.remove(keyMp3Email)
        }
    }

    suspend fun setSetupDone(done: Boolean) {
        context.dataStore.edit { prefs -> prefs[keySetupDone] = done }
    }

    suspend fun setShuffle(on: Boolean) {
        context.dataStore.edit { prefs -> prefs[keyShuffle] = on }
    }

    /**
     * Decodes from the stored JSON, not from the settings flow, so a generated default profile is
     * not part of the list. A profile with a matching id is replaced in place, otherwise it is
     * appended at the end.
     */
    suspend fun upsertProfile(profile: ServerProfile) {
        context.dataStore.edit { prefs ->
            val current = decodeProfiles(prefs[keyProfiles].orEmpty()).toMutableList()
            val idx = current.indexOfFirst { it.id == profile.id }
            if (idx >= 0) current[idx] = profile else current.add(profile)
            prefs[keyProfiles] = encodeProfiles(current)
            // Example: the first upsert on an empty store writes a one-element list and makes that
            // profile active; upserting a second profile later leaves the active id unchanged.
            if (prefs[keyActive].isNullOrBlank()) {
                prefs[keyActive] = profile.id
            }
        }
    }

    /**
     * An unknown id leaves the list as it was, though it is still re-encoded and written.
     */
    suspend fun deleteProfile(id: String) {
        context.dataStore.edit { prefs ->
            val current = decodeProfiles(prefs[keyProfiles].orEmpty())
                .filterNot { it.id == id }
            prefs[keyProfiles] = encodeProfiles(current)
            // If the deleted profile was active, the first remaining one takes over: deleting a
            // from [a, b] with a active leaves b active, and deleting the last profile stores an
            // empty id.
            if (prefs[keyActive] == id) {
                prefs[keyActive] = current.firstOrNull()?.id.orEmpty()
            }
        }
    }

    suspend fun setActiveProfile(id: String) {
        context.dataStore.edit { prefs -> prefs[keyActive] = id }
    }

    suspend fun setMusicTreeUri(uri: String) {
        context.dataStore.edit { prefs -> prefs[keyMusicUri] = uri }
    }

    /**
     * Stores both in one edit so the lists and the selected id are written together; activeId is
     * stored as given even if it matches no list.
     */
    suspend fun saveLiteLists(lists: List<MusicLiteList>, activeId: String) {
        context.dataStore.edit { prefs ->
            prefs[keyLiteLists] = encodeLiteLists(lists)
            prefs[keyActiveLite] = activeId
        }
    }

    // region JSON helpers

    companion object {
        /**
         * Serves as the fallback when no profile decodes; each call returns a new random id.
         */
        fun defaultProfile(): ServerProfile = ServerProfile(
            id = UUID.randomUUID().toString(),
            name = "Varsayilan",
            type = ServerType.SHOUTCAST_V1,
            host = "",
            port = 8000,
            mount = "/stream",
            password = "",
            username = "source",
            bitrateKbps = 160,
            stationName = "IRCMedia"
        )

        /**
         * Differs from defaultProfile only in its name and a second freshly generated id.
         */
        fun newProfile(): ServerProfile {
            val p = defaultProfile()
            return p.copy(id = UUID.randomUUID().toString(), name = "Yeni profil")
        }

        /**
         * Applied only when encoding, so larger lists stay whole in memory until saved. Saving
         * keeps the first 20 lists and the first 250 tracks of each; a list of 300 tracks is
         * stored with 250.
         */
        private const val MAX_LITE_LISTS = 20
        private const val MAX_LITE_TRACKS = 250

        /**
         * Stores the enum by its name so decodeProfiles can map it back through
         * ServerType.fromStored.
         */
        private fun encodeProfiles(list: List<ServerProfile>): String {
            val arr = JSONArray()
            list.forEach { p ->
                val o = JSONObject()
                o.put("id", p.id)
                o.put("name", p.name)
                o.put("type", p.type.name)
                o.put("host", p.host)
                o.put("port", p.port)
                o.put("mount", p.mount)
                o.put("password", p.password)
                o.put("username", p.username)
                o.put("bitrateKbps", p.bitrateKbps)
                o.put("stationName", p.stationName)
                arr.put(o)
            }
            return arr.toString()
        }

        /**
         * Any parse failure, including an element that is not an object, discards the whole array
         * and returns an empty list. The settings flow then shows a single generated default
         * profile, and a following upsertProfile would store only the upserted profile. Absent
         * fields take fallbacks; a missing name or bitrateKbps reads as "Profil" or 128 rather
         * than the values in defaultProfile.
         */
        private fun decodeProfiles(raw: String): List<ServerProfile> {
            if (raw.isBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        add(
                            ServerProfile(
                                id = o.optString("id"),
                                name = o.optString("name", "Profil"),
                                type = ServerType.fromStored(o.optString("type", ServerType.SHOUTCAST_V1.name)),
                                host = o.optString("host"),
                                port = o.optInt("port", 8000),
                                mount = o.optString("mount", "/stream"),
                                password = o.optString("password"),
                                username = o.optString("username", "source"),
                                bitrateKbps = o.optInt("bitrateKbps", 128),
                                stationName = o.optString("stationName", "IRCMedia")
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                emptyList()
            }
        }

        fun encodeLiteLists(list: List<MusicLiteList>): String {
            val arr = JSONArray()
            list.take(MAX_LITE_LISTS).forEach { lite ->
                val o = JSONObject()
                o.put("id", lite.id)
                o.put("name", lite.name)
                o.put("createdAtMs", lite.createdAtMs)
                val tracks = JSONArray()
                lite.tracks.take(MAX_LITE_TRACKS).forEach { t ->
                    val to = JSONObject()
                    to.put("uri", t.uri)
                    to.put("title", t.title)
                    to.put("displayName", t.displayName)
                    tracks.put(to)
                }
                o.put("tracks", tracks)
                arr.put(o)
            }
            return arr.toString()
        }

        /**
         * A list without a tracks array decodes with no tracks, and tracks with a blank uri are
         * dropped after parsing.
         */
        fun decodeLiteLists(raw: String): List<MusicLiteList> {
            if (raw.isBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val tracks = o.optJSONArray("tracks") ?: JSONArray()
                        val trackList = buildList {
                            for (j in 0 until tracks.length()) {
                                val t = tracks.getJSONObject(j)
                                add(
                                    MusicTrack(
                                        uri = t.optString("uri"),
                                        title = t.optString("title"),
                                        displayName = t.optString("displayName")
                                    )
                                )
                            }
                        }.filter { it.uri.isNotBlank() }
                        add(
                            MusicLiteList(
                                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                                name = o.optString("name", "Lite"),
                                tracks = trackList,
                                createdAtMs = o.optLong("createdAtMs", 0L)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // As with profiles, one malformed list or track empties the whole result.
                emptyList()
            }
        }
    }

    // endregion
}
