/*
 * Drives a launched MainActivity's view model and its bound CastService through several paths:
 * live broadcasts to a local Icecast on port 18000, demo mode, the mic gate, sound effects,
 * aircheck recording, the sleep timer and the home-screen widget. start builds the activity and
 * waits for the binding. stop disconnects, destroys the activity and drains the main looper. Waits
 * poll against the wall clock while idling the main looper, because the encoder and network work
 * run on other threads. The mixer and its effect buffer are read by reflection.
 */
package com.obrifen.cast

import android.appwidget.AppWidgetManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.obrifen.cast.audio.AudioMixer
import com.obrifen.cast.audio.PcmRingBuffer
import com.obrifen.cast.audio.SfxKind
import com.obrifen.cast.audio.SoundFx
import com.obrifen.cast.data.CastConnectionState.ERROR
import com.obrifen.cast.data.CastConnectionState.IDLE
import com.obrifen.cast.data.CastConnectionState.LIVE
import com.obrifen.cast.data.ServerType
import com.obrifen.cast.widget.NowPlayingWidgetProvider
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.URL
import java.time.Duration

/** Jobs 3, 4, 5, 9, 10, 11 and 16 from a launched MainActivity's view model and its bound CastService. */
@RunWith(RobolectricTestRunner::class)
class LiveServiceTest {
    @get:Rule val host = TestHost()
    private lateinit var act: ActivityController<MainActivity>
    private lateinit var vm: CastViewModel
    /**
     * The view model's state is re-read on each access, so assertions see the latest value.
     */
    private val ui get() = vm.ui.value

    @Before fun start() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = ViewModelProvider(act.get())[CastViewModel::class.java]
        until { vm.service != null }
    }

    @After fun stop() {
        vm.disconnect()
        act.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Unlike TestHost.until, this runs only main-looper work that is already due, without moving
     * its clock. It sleeps 50 ms of real time between checks and puts the UI state in the timeout
     * message.
     */
    private fun until(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; ui=$ui" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Moves the main looper's clock forward by whole seconds with no real wait, so the demo and
     * sleep countdowns run fast.
     */
    private fun idleFor(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    private fun field(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    /**
     * Follows service.engine.mixer by reflection.
     */
    private val mixer get() = field(field(host.service, "engine"), "mixer") as AudioMixer
    /**
     * What the mixer's effect ring buffer still holds. Zero means any triggered effect has been
     * mixed out.
     */
    private val sfxLevel get() = (field(mixer, "sfxBuf") as PcmRingBuffer).available()
    private val history get() = ui.connectionHistory.map { it.label }

    /** Lite keeps one profile: the default one is edited, saved and so made active. */
    private fun save(type: ServerType, host: String, mount: String, password: String) {
        // Starts Icecast again if it has gone since .ci/run started it; it does nothing while it answers.
        assertEquals(0, ProcessBuilder("bash", "tools/icecast-start").inheritIO().start().waitFor())
        until { ui.profiles.isNotEmpty() }
        // Copying the first profile keeps its id. Port 18000 and 128 kbps are fixed here, and 128
        // kbps is the rate assertMp3 checks for.
        val p = ui.profiles.first().copy(type = type, host = host, port = 18000, mount = mount, password = password, bitrateKbps = 128)
        vm.saveProfile(p)
        // Equality with the copy confirms the save both took and made the profile active.
        until { ui.activeProfile == p }
    }

    /** The stop's own message must stay after the service reports the stop ("Durduruldu"). */
    private fun stopsWith(msg: String) {
        until { ui.connection == IDLE && ui.statusMessage == msg }
        // The half-second real wait and one more idle give a late status post from the service the
        // chance to overwrite the message before the final check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(msg, ui.statusMessage)
    }

    private fun demo() {
        vm.startDemo()
        until { ui.connection == LIVE && ui.demoActive }
    }

    /** Reads a mount as a listener and checks two back-to-back MPEG-1 Layer III frames at 128 kbps, 44.1 kHz. */
    private fun assertMp3(mount: String) {
        // Acts as a plain HTTP/1.0 listener. It reads up to 16 KiB or until the server closes,
        // with a 10 s read timeout.
        val b = Socket("127.0.0.1", 18000).use { s ->
            s.soTimeout = 10_000
            s.getOutputStream().write("GET $mount HTTP/1.0\r\n\r\n".toByteArray())
            val buf = ByteArray(16384)
            var n = 0
            while (n < buf.size) { val r = s.getInputStream().read(buf, n, buf.size - n); if (r < 0) break; n += r }
            buf.copyOf(n)
        }
        fun len(i: Int): Int {
            // Returns −1 unless four bytes from i form a header start: 0xFF, then 0xFA once the
            // protection bit is masked off, which marks MPEG-1 Layer III.
            if (i + 3 >= b.size || b[i] != 0xFF.toByte() || b[i + 1].toInt() and 0xFE != 0xFA) return -1
            val h = b[i + 2].toInt()
            // In the third header byte, the top four bits are the bitrate index (9 is 128 kbps)
            // and the next two the sample-rate index (0 is 44100 Hz).
            if (h shr 4 and 0xF != 9 || h shr 2 and 3 != 0) return -1 // 128 kbps, 44100 Hz
            // 144 × 128000 / 44100 truncates to 417, and the padding bit adds one, so a frame is
            // 417 or 418 bytes long.
            return 144 * 128_000 / 44100 + (h shr 1 and 1)
        }
        // A valid header is required at i and a second one exactly one frame later, so a stray
        // 0xFF byte pattern alone does not pass.
        assertTrue("no MP3 frames on $mount", b.indices.any { len(it) > 0 && len(it + len(it)) > 0 })
    }

    /** Goes live with [type], checks the listener's MP3, optionally the title on the server, then stops. */
    private fun goLive(type: ServerType, mount: String, listen: String, title: String?) {
        save(type, "127.0.0.1", mount, "hackme")
        vm.connect()
        until(30_000) { ui.connection == LIVE }
        assertMp3(listen)
        if (title != null) {
            // The call is used for the title it sets. The wait checks that title both in the UI
            // and in Icecast's status JSON.
            host.service.playRemoteUrl("http://127.0.0.1:1/none.mp3", title)
            until { ui.currentTrack == title && URL("http://127.0.0.1:18000/status-json.xsl").readText().contains(title) }
        }
        vm.disconnect()
        until { ui.connection == IDLE }
        // The connection history must record the start, the live address and the stop.
        assertTrue(history.toString(), history.containsAll(listOf(
            "Baglanti baslatildi (${type.label()})", "CANLI — 127.0.0.1:18000", "Yayin durduruldu")))
    }

    @Test fun icecastGoesLiveWithMp3AndTitleThenStops() =
        goLive(ServerType.ICECAST_V2, "/svctest-ice", "/svctest-ice", "Svc Ice Baslik")

    // v1: the password line goes to 18000 first (12 s read timeout), then 18001; Icecast serves it on /stream.
    @Test fun shoutcastV1GoesLiveThroughPortPlusOne() =
        goLive(ServerType.SHOUTCAST_V1, "", "/stream", "Svc V1 Baslik")

    @Test fun shoutcastV2GoesLiveWithSource() =
        goLive(ServerType.SHOUTCAST_V2_6, "/svctest-sc2", "/svctest-sc2", null)

    @Test fun blankOrRefusedCredentialsGiveErrors() {
        // A blank host fails at once: ERROR and the message are set during connect, with no wait.
        save(ServerType.ICECAST_V2, " ", "/svctest-bad", "hackme")
        vm.connect()
        assertEquals(ERROR, ui.connection)
        assertEquals("Host ve sifre gerekli", ui.error)
        // A wrong password reaches the server, which answers 401. That error arrives
        // asynchronously, hence the wait.
        save(ServerType.ICECAST_V2, "127.0.0.1", "/svctest-bad", "yanlis")
        vm.connect()
        until { ui.connection == ERROR && ui.error.contains("reddetti (HTTP 401)") }
        assertTrue(history.toString(), history.any { it.startsWith("Baglanti hatasi: Icecast PUT reddetti") })
        // A deck change while the reconnect loop runs leaves the loop's state on show.
        host.service.playRemoteUrl("http://127.0.0.1:1/none.mp3", "Parca")
        until { ui.currentTrack == "Parca" }
        // Gives any delayed state post from the deck change time to run, then checks it did not
        // replace the reconnect state.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ERROR, ui.connection)
        assertTrue(ui.statusMessage, ui.statusMessage.startsWith("Yeniden"))
        vm.disconnect()
        until { ui.connection == IDLE }
    }

    @Test fun demoRunsWithoutServerStopsEarlyAndExpires() {
        demo()
        idleFor(5)
        // Five seconds of looper time take five off the demo countdown.
        assertEquals(595, ui.demoRemainingSec)
        vm.stopDemo()
        until { ui.connection == IDLE }
        assertFalse(ui.demoActive)
        demo()
        while (ui.demoRemainingSec > 0) idleFor(10) // the clock then stands still while the stop is reported
        stopsWith("Demo sure doldu — Pro/paket icin yenileyin")
        assertFalse(ui.demoActive)
    }

    @Test fun micTalkLockAndMuteDriveTheMixerGate() {
        vm.setSpeaking(true)
        assertEquals("Once yayina baslayin, sonra mikrofon", ui.statusMessage)
        // Before going live, speaking is refused with a message and the mixer gate stays closed.
        assertFalse(mixer.speaking)
        demo()
        vm.setSpeaking(true)
        assertTrue(mixer.speaking)
        vm.setSpeaking(false)
        assertFalse(mixer.speaking)
        vm.toggleSpeakLock()
        vm.setSpeaking(false) // ignored while locked
        // With the lock on, a release does not close the gate.
        assertTrue(ui.speakLocked && mixer.speaking)
        vm.toggleMicMute()
        vm.setSpeaking(true) // ignored while muted
        // Muting clears both the lock and the gate, and a press while muted is ignored.
        assertFalse(ui.speakLocked || mixer.speaking)
        assertEquals(0f, mixer.micGain)
        vm.toggleMicMute()
        // Unmuting restores the mixer to the mic gain held in the UI state.
        assertEquals(ui.micGain, mixer.micGain)
    }

    @Test fun bipIsMixedOnlyWhileLiveAndOtherEffectsNeedPro() {
        vm.triggerSfx(SfxKind.BIP)
        assertEquals("Efekt icin once yayina baslayin", ui.statusMessage)
        demo()
        vm.triggerSfx(SfxKind.HORN)
        assertEquals("Ses efektleri Pro'da acik", ui.statusMessage)
        // The refused horn put nothing into the effect buffer.
        assertEquals(0, sfxLevel)
        vm.triggerSfx(SfxKind.BIP)
        assertTrue(sfxLevel > 0)
        until { sfxLevel == 0 } // drained into the mix by the encoder loop
        until { "Efekt: bip" in history }
    }

    @Test fun dropSweepFallsInPitchToTheEnd() {
        val pcm = SoundFx.render(SfxKind.DROP, 44100)
        val n = pcm.size / 2
        // Counts sign changes between consecutive values at odd indices within a slice of the
        // sound. At an equal slice length, fewer changes mean a lower pitch.
        fun crossings(from: Double, to: Double) = ((n * from).toInt() until (n * to).toInt()).count { i ->
            (pcm[2 * i + 1] < 0) != (pcm[2 * i + 3] < 0)
        }
        // 420 Hz falling to 100 Hz: about 228 Hz at 60 % of the sound, about 132 Hz at 90 %.
        assertTrue(crossings(0.85, 0.95) < crossings(0.55, 0.65))
    }

    @Test fun aircheckIsProAndRecordsTheMixAsWav() {
        vm.toggleAircheck()
        assertEquals("Aircheck kaydi Pro ozelligi", ui.statusMessage)
        // Setting isPro directly on the view model's state opens the gated path.
        vm._ui.update { it.copy(isPro = true) }
        val wav = ByteArrayOutputStream()
        val resolver = shadowOf(host.app.contentResolver)
        // The recording's bytes land in memory through the Downloads URI with id 1, which the
        // recording's insert is expected to return.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), wav)
        demo()
        vm.toggleAircheck()
        vm.triggerSfx(SfxKind.HORN)
        until { sfxLevel == 0 }
        // Waits for the horn to drain into the mix, then 300 ms more so it reaches the file before
        // recording stops.
        Thread.sleep(300)
        vm.toggleAircheck()
        assertEquals("Download/IRCMedia-Aircheck",
            resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val b = wav.toByteArray()
        assertEquals("RIFF", String(b, 0, 4))
        assertEquals("WAVE", String(b, 8, 4))
        // Reads 16-bit little-endian samples after the 44-byte WAV header. The high byte's toInt
        // sign-extends, so abs gives the magnitude. A peak above 10000 shows the horn was
        // recorded.
        val peak = (44 until b.size - 1 step 2).maxOf { Math.abs((b[it].toInt() and 0xFF) or (b[it + 1].toInt() shl 8)) }
        assertTrue("horn not in the recording, peak $peak", peak > 10_000)
    }

    @Test fun sleepTimerIsProAndStopsTheBroadcast() {
        vm.setSleepTimer(1)
        assertEquals("Uyku zamanlayici Pro ozelligi", ui.statusMessage)
        vm._ui.update { it.copy(isPro = true) }
        demo()
        vm.setSleepTimer(1)
        // Ten looper seconds at a time until the countdown ends, then a wait for the stop to clear
        // live, demo and the minutes.
        while (ui.sleepRemainingSec > 0) idleFor(10)
        until { ui.connection == IDLE && !ui.demoActive && ui.sleepMinutes == 0 }
    }

    @Test fun widgetShowsLiveStateAndTrackPushedByTheService() {
        val mgr = shadowOf(AppWidgetManager.getInstance(host.app))
        // The widget instance uses the provider and layout given. text reads a view from its
        // current RemoteViews.
        val id = mgr.createWidget(NowPlayingWidgetProvider::class.java, R.layout.widget_now_playing)
        fun text(v: Int) = mgr.getViewFor(id).findViewById<TextView>(v)?.text.toString()
        demo()
        host.service.playRemoteUrl("http://127.0.0.1:1/none.mp3", "Gece Yolu")
        until { text(R.id.widget_track) == "Gece Yolu" }
        // While live, the widget status shows the same string resource as the notification.
        assertEquals(host.app.getString(R.string.notification_live), text(R.id.widget_status))
        vm.stopDemo()
        until { text(R.id.widget_status) == "Durduruldu" }
    }
}
