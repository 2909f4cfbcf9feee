/*
 * Each CastSettings value passed to collect is compared against the tree URI and MP3 session held
 * in the shared Ref holders, and its fields are then copied into model._ui through compare-and-set
 * retry loops. When the tree URI changes, a folder label is looked up on the IO dispatcher before
 * it is written. The shared firstEmit flag holds back the library refresh and the queue sync on
 * the first call and is cleared afterwards, so callers must pass the same Ref objects to every
 * call.
 */
package com.obrifen.cast

import com.obrifen.cast.data.CastSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies each settings emission to the UI state and triggers the follow-up refreshes
 * (music library, queue sync, gains, MP3 status).
 */
internal class CastSettingsCollector(
    private val lastTree: Ref.ObjectRef<String>,
    private val lastSession: Ref.ObjectRef<String>,
    private val model: CastViewModel,
    private val firstEmit: Ref.BooleanRef,
) {
    suspend fun collect(s: CastSettings) {
        val flow = model._ui
        val treeChanged = s.musicTreeUri != lastTree.element
        val sessionChanged = s.mp3Session != lastSession.element
        lastTree.element = s.musicTreeUri
        lastSession.element = s.mp3Session
        while (true) {
            val current = flow.value
            val updated = current.copy(
                micGain = s.micGain,
                musicGain = s.musicGain,
                duckingRatio = s.duckingRatio,
                profiles = s.profiles,
                activeProfileId = s.activeProfileId,
                musicTreeUri = s.musicTreeUri,
                setupDone = s.setupDone,
                shuffle = s.shuffle,
                mp3Session = s.mp3Session,
                mp3Email = s.mp3Email,
                liteLists = s.liteLists,
                activeLiteListId = s.activeLiteListId,
            )
            // compareAndSet fails if another writer replaced the state after it was read, so the
            // copy is rebuilt from the fresh value and retried, keeping that writer's changes.
            if (flow.compareAndSet(current, updated)) break
        }
        // Resolve folder name when tree changes
        if (treeChanged) {
            // A blank URI clears the label directly, with no IO lookup.
            if (s.musicTreeUri.isBlank()) {
                while (true) {
                    val current = flow.value
                    val updated = current.copy(musicFolderLabel = "")
                    if (flow.compareAndSet(current, updated)) break
                }
            } else {
                val name = withContext(Dispatchers.IO) {
                    model.folderDisplayName(s.musicTreeUri)
                }
                while (true) {
                    val current = flow.value
                    val updated = current.copy(musicFolderLabel = name)
                    if (flow.compareAndSet(current, updated)) break
                }
            }
        }
        // Newly picked tree → enumerate files.
        if (treeChanged && !firstEmit.element) model.refreshMusicLibrary()
        // Sync the queue to the service on every emission after the first.
        if (!firstEmit.element) model.syncQueueFromState(model.service)
        // The flag is cleared only after both first-emit checks above, so the first call skips
        // both the refresh and the sync.
        firstEmit.element = false
        model.applyGains()
        // MP3 session arrived/changed → refresh MP3 status
        if (sessionChanged && s.mp3Session.isNotBlank()) {
            model.refreshMp3Status()
        }
    }
}
