/*
 * Exercises CastViewModel against the bound CastService: mixer gains and how they persist, library
 * scans over a fake media store and a picked document tree, song lists that feed the service's
 * queue, playback commands and the Lite-gated ones, and deck A timing over a fake decoder. start()
 * registers the media-store provider before launching, so the first scan finds three rows.
 * restart() ends the activity and launches a new one, so any state checked afterwards must come
 * back from the stored settings. Private fields of the service's engine and mixer are read by
 * reflection to see what reached the audio side.
 */
package com.obrifen.cast

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import com.obrifen.cast.audio.SfxKind
import com.obrifen.cast.data.MusicTrack
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Issue 3: gains, music library, song lists and playback commands through the app's view model. */
@RunWith(RobolectricTestRunner::class)
class LibraryAndListsTest {
    @get:Rule
    val host = TestHost()

    /** The device's media store: three audio rows. */
    class MediaStoreRows : ContentProvider() {
        override fun onCreate() = true
        // Projection, selection and sort are ignored. Every query returns the same three rows,
        // whose ids 1 to 3 the decoder test appends to the external audio URI.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id", "title", "_display_name")).apply {
                addRow(arrayOf(1L, "Sabah", "sabah.mp3")); addRow(arrayOf(2L, "Ogle", "ogle.mp3")); addRow(arrayOf(3L, "Aksam", "aksam.mp3"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** A picked SAF folder "Muzik" holding an mp3, a sub-folder with an ogg, and a text file. */
    class PickedFolder : ContentProvider() {
        /**
         * Each key is a document id whose parent is the text before its last '/'. The ogg carries
         * a generic binary MIME type, yet the refresh test still expects it listed.
         */
        private val docs = mapOf(
            "root" to Pair("Muzik", Document.MIME_TYPE_DIR), "root/a" to Pair("Deniz.mp3", "audio/mpeg"),
            "root/sub" to Pair("Alt", Document.MIME_TYPE_DIR), "root/sub/b" to Pair("Ruzgar.ogg", "application/octet-stream"),
            "root/n" to Pair("notlar.txt", "text/plain"),
        )
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            val seg = uri.pathSegments
            // With a null projection, only the id column is returned.
            val cols = p ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
            val c = MatrixCursor(cols)
            // For a URI ending in children, seg[3] is the parent id and the rows are its direct
            // children; otherwise seg[3] is the one document asked for. Example:
            // tree/root/document/root/children gives seg[3] = root and children root/a, root/sub
            // and root/n. root/sub/b is excluded because its parent is root/sub. The != check
            // drops root itself, since substringBeforeLast returns the whole id when it has no
            // '/'.
            val ids = if (seg.last() == "children") docs.keys.filter { it.substringBeforeLast('/') == seg[3] && it != seg[3] } else listOf(seg[3])
            // Unknown columns get null, so each row has exactly the width of the requested
            // projection.
            for (id in ids) c.addRow(cols.map { col ->
                when (col) { Document.COLUMN_DOCUMENT_ID -> id; Document.COLUMN_DISPLAY_NAME -> docs[id]!!.first; Document.COLUMN_MIME_TYPE -> docs[id]!!.second; else -> null }
            }.toTypedArray())
            return c
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun start(): CastViewModel {
        // Registering under MediaStore.AUTHORITY routes media queries to MediaStoreRows. This must
        // happen before launch so the start-up scan sees the rows.
        Robolectric.buildContentProvider(MediaStoreRows::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        val vm = host.launch()
        // Waiting for three tracks means the start-up scan is done before a test acts.
        until { vm.ui.value.tracks.size >= 3 }
        return vm
    }

    /** A restart: the activity and its view model go, new ones read the stored settings. */
    private fun restart(): CastViewModel {
        host.finish()
        return start()
    }

    private fun until(cond: () -> Boolean) = host.until(cond = cond)

    private fun stored(vm: CastViewModel) = runBlocking { vm.repo.settings.first() }

    /**
     * Each call fetches the service's private engine afresh. engineField then reads one field of
     * that engine.
     */
    private fun engine(): Any = host.service.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(host.service)
    private fun engineField(name: String): Any? = engine().javaClass.getDeclaredField(name).apply { isAccessible = true }.get(engine())
    @Suppress("UNCHECKED_CAST")
    private fun engineQueue() = (engineField("queue") as List<MusicTrack>).map { it.title }

    @Test
    fun gainsReachTheMixerAndSurviveARestartWithoutWipingLists() {
        val vm = start()
        vm.createSongList()
        vm.setMicGain(0.5f); vm.setMusicGain(0.7f); vm.setDucking(0.4f)
        val mixer = engineField("mixer")!!
        fun gain(n: String) = mixer.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(mixer)
        // The reflected values are boxed floats, so this checks the exact values that were set.
        assertEquals(listOf(0.5f, 0.7f, 0.4f), listOf(gain("micGain"), gain("musicGain"), gain("duckingRatio")))
        vm.toggleMicMute()
        // Muting zeroes only the mixer's gain. The stored mic gain stays 0.5, which the restart
        // below expects back.
        assertEquals(0f, gain("micGain"))
        // The store must hold both the ducking ratio and the one list before restarting, or the
        // new view model could read settings written only in part.
        until { stored(vm).let { it.duckingRatio == 0.4f && it.liteLists.size == 1 } }
        val again = restart()
        until { again.ui.value.micGain == 0.5f }
        assertEquals(listOf(0.7f, 0.4f), listOf(again.ui.value.musicGain, again.ui.value.duckingRatio))
        // The list survives with its generated name, so writing the gains did not replace the
        // stored lists.
        assertEquals(listOf("Liste1"), again.ui.value.liteLists.map { it.name })
    }

    @Test
    fun refreshFindsMediaStoreAndPickedFolderAudio() {
        Robolectric.buildContentProvider(PickedFolder::class.java).create(ProviderInfo().apply { authority = "test.docs" })
        val vm = start()
        // The library refresh drops calls within 1.2 s of the last scan (the start's, or the one 0.9 s later).
        host.pass(2500)
        // Setting the tree starts a scan of the picked folder. Its mp3 and the nested ogg join the
        // three media-store rows, and the text file is left out: 3 + 2 = 5.
        vm.setMusicTree("content://test.docs/tree/root")
        until { vm.ui.value.tracks.size == 5 }
        assertEquals(setOf("Sabah", "Ogle", "Aksam", "Deniz", "Ruzgar"), vm.ui.value.tracks.map { it.title }.toSet())
        // The label is the display name of the tree's root document.
        assertEquals("Muzik", vm.ui.value.musicFolderLabel)
        vm.createSongList()
        vm.playQueueTrack(vm.ui.value.tracks.first { it.title == "Deniz" })
        // Deniz is now in a list, so scanTracks leaves out that one assigned track: 5 − 1 = 4.
        assertEquals(4, vm.scanTracks(vm.ui.value.tracks, vm.ui.value.liteLists).size)
        assertEquals(1, vm.assignedTrackUris().size)
        // The tree URI must be stored before the restart so the new view model can restore the
        // folder.
        until { stored(vm).musicTreeUri.isNotBlank() }
        val again = restart()
        until { again.ui.value.musicFolderLabel == "Muzik" }
        // After the restart only the label is checked as restored. The explicit refresh has to
        // rescan the folder to reach five tracks again.
        again.refreshMusicLibrary(true)
        until { again.ui.value.tracks.size == 5 }
    }

    @Test
    fun songListsMoveTracksAndHandTheQueueToTheService() {
        val vm = start()
        // Sorting by URI orders the rows by media-store id 1, 2, 3, which is Sabah, Ogle, Aksam.
        val (sabah, ogle, aksam) = vm.ui.value.tracks.sortedBy { it.uri }
        vm.createSongList(); vm.createSongList()
        assertEquals(listOf("Liste1", "Liste2"), vm.ui.value.liteLists.map { it.name })
        val (l1, l2) = vm.ui.value.liteLists
        vm.activateLiteList(l1.id)
        vm.playQueueTrack(sabah); vm.playQueueTrack(ogle)
        // While list 1 is active, each playQueueTrack appends to it, and the engine queue mirrors
        // the active list.
        assertEquals(listOf("Sabah", "Ogle"), engineQueue())
        // scanTracks returns only tracks in no list, so Aksam alone remains.
        assertEquals(listOf(aksam), vm.scanTracks(vm.ui.value.tracks, vm.ui.value.liteLists))
        // A delta of −1 moves Ogle one place up, and the engine queue follows.
        vm.moveTrackInActiveList(ogle.uri, -1)
        assertEquals(listOf("Ogle", "Sabah"), engineQueue())
        vm.activateLiteList(l2.id)
        vm.playQueueTrack(ogle)
        // Adding Ogle while list 2 is active takes it out of list 1, which keeps only Sabah.
        assertEquals(listOf("Sabah"), vm.ui.value.liteLists[0].tracks.map { it.title })
        vm.removeTrackFromActiveList(ogle.uri)
        // Removing its only track empties list 2, and with it the engine queue.
        assertEquals(emptyList<String>(), engineQueue())
        vm.clearActiveLiteList()
        until { vm.ui.value.activeLiteListId == "" }
        // With no list active, the queue holds the unassigned tracks. Sabah is still in list 1, so
        // only Ogle and Aksam remain. Sorting then reversing gives a fixed order to compare.
        assertEquals(listOf("Ogle", "Aksam"), engineQueue().sorted().reversed())
        vm.deleteLiteList(l2.id)
        // The deletion must reach the store before the restart reads it.
        until { stored(vm).liteLists.size == 1 }
        val again = restart()
        until { again.ui.value.liteLists.size == 1 }
        assertEquals(listOf("Sabah"), again.ui.value.liteLists[0].tracks.map { it.title })
    }

    @Test
    fun playbackCommandsReachTheServiceAndProOnlyOnesAnswerWithTheirMessage() {
        val vm = start()
        // No list is active at start, so this is the scanned queue whose order next and previous
        // should walk.
        val titles = engineQueue()
        vm.playTrack(0)
        until { vm.ui.value.currentTrack == titles[0] }
        vm.next(); until { vm.ui.value.currentTrack == titles[1] }
        vm.previous(); until { vm.ui.value.currentTrack == titles[0] }
        vm.stopMusic(); until { vm.ui.value.currentTrack == "" }
        vm.toggleShuffle(); until { vm.ui.value.shuffle }
        // With shuffle on, next may land on any title, so only membership is checked.
        vm.next(); until { vm.ui.value.currentTrack in titles }
        // Each action is checked right after its call with no wait, so its refusal message must
        // already be the status by the time the call returns.
        val gates = listOf<Pair<() -> Unit, String>>(
            { vm.playDeckB(1) } to "Deck B / jingle Pro ozelligi",
            { vm.playJingle(1) } to "Jingle Pro ozelligi — Pro sekmesinden yukselin",
            { vm.toggleAutoCrossfade() } to "Otomatik crossfade Pro ozelligi",
            { vm.setBassBoost(0.5f) } to "Bass boost Pro ozelligi",
            { vm.setSleepTimer(15) } to "Uyku zamanlayici Pro ozelligi",
            { vm.toggleAircheck() } to "Aircheck kaydi Pro ozelligi",
            { vm.triggerSfx(SfxKind.HORN) } to "Ses efektleri Pro'da acik",
        )
        for ((action, message) in gates) {
            action()
            assertEquals(message, vm.ui.value.statusMessage)
        }
        // The refused actions changed nothing: crossfade stays off, and bass boost and sleep
        // minutes stay at zero.
        assertTrue(!vm.ui.value.autoCrossfade && vm.ui.value.bassBoost == 0f && vm.ui.value.sleepMinutes == 0)
        // −1 shows deck B was never given a queue position.
        assertEquals(-1, engineField("queueIndexB"))
    }

    /** Issue 14: the queue index follows deck A, so a list change after Ileri keeps deck A's track. */
    @Test
    fun aListChangeAfterNextKeepsDeckAOnItsTrack() {
        val vm = start()
        val (sabah, ogle, aksam) = vm.ui.value.tracks.sortedBy { it.uri }
        vm.createSongList(); vm.activateLiteList(vm.ui.value.liteLists[0].id)
        vm.playQueueTrack(sabah); vm.playQueueTrack(ogle)
        // Each stored list comes back and syncs the queue with the view model's index, so the
        // stores settle before the play.
        until { stored(vm).liteLists.firstOrNull()?.tracks?.size == 2 }
        host.pass(200)
        vm.playTrack(0); vm.next()
        until { vm.ui.value.queueIndex == 1 }
        // Aksam is added after next has moved to index 1. The list change must not pull deck A's
        // index off Ogle.
        vm.playQueueTrack(aksam)
        assertEquals(listOf("Sabah", "Ogle", "Aksam"), engineQueue())
        assertEquals(1, engineField("queueIndexA"))
    }

    /** Job 8 over a decoder that outruns real time: each 8 s track lasts 8 s on deck A, then the queue moves on. */
    @Test
    fun aDeckPlaysEachTrackForItsOwnLengthWhileItsDecodeOutrunsRealTime() {
        // A fake mp3 decoder copies each input buffer to its output unchanged. Decoding therefore
        // runs as fast as the machine allows, far ahead of playback.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // Each of the three media-store ids gets 8 s of mono audio. At 44100 Hz and 2 bytes per
        // sample that is 88200 bytes a second, so 8 × 88200 bytes.
        for (id in 1..3) ShadowMediaExtractor.addTrack(
            DataSource.toDataSource("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/$id"),
            MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), ByteArray(8 * 88200) { (it % 97).toByte() },
        )
        val vm = start()
        val titles = engineQueue()
        vm.startDemo() // plays deck A from the first track
        until { vm.ui.value.deckATitle == titles[0] && vm.ui.value.currentTrack == titles[0] }
        host.pass(6500) // more than the deck's buffer holds
        // 6.5 s is under the track's 8 s, so deck A must still be on the first title even though
        // decoding finished long ago.
        assertEquals(titles[0], vm.ui.value.deckATitle)
        // The move to the second title may come only once the first track's own length has passed.
        until { vm.ui.value.deckATitle == titles[1] }
        vm.next(); until { vm.ui.value.deckATitle == titles[2] }
        vm.previous(); until { vm.ui.value.deckATitle == titles[1] }
        vm.stopDemo()
    }
}
