/*
 * Reaches each bottom-navigation tab of MainActivity by tapping and checks the effect on the real
 * CastViewModel, and for the server tab on the stored settings too. TestHost is rule order 0 so
 * the service exists when the activity binds. tap clicks the first node bearing a label and
 * scrolls to it when it can. type replaces a field's text. Both wait for Compose to go idle after
 * acting.
 */
package com.obrifen.cast

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.ServerType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 6: each tab, reached by tapping from the app's start, drives the real view model. */
@RunWith(RobolectricTestRunner::class)
class UiTabsTest {
    @get:Rule(order = 0)
    val host = TestHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use, and it always returns the activity's existing view model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[CastViewModel::class.java]

    private fun tap(text: String) {
        // performScrollTo sits inside runCatching because some tapped nodes are not in a
        // scrollable container. The click goes through the OnClick semantics action.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun type(field: String, value: String) {
        rule.onNodeWithText(field).performScrollTo().performTextReplacement(value)
        rule.waitForIdle()
    }

    /**
     * Polls for up to 10 s of wall time, letting Compose and the main looper catch up between
     * checks.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.waitForIdle(); Thread.sleep(30)
        }
    }

    @Test
    fun studioTabDrivesMicAndDecks() {
        until { vm.service != null }
        tap("Konus")
        assertEquals("Once yayina baslayin, sonra mikrofon", vm.ui.value.statusMessage)
        tap("Sessiz")
        assertTrue(vm.ui.value.micMuted)
        // The mic level label still reads 100% after muting.
        rule.onNodeWithText("Mikrofon: 100%").assertExists()
        rule.onAllNodesWithText("Decks")[0].performClick(); rule.waitForIdle()
        tap("Karisik")
        until { vm.ui.value.shuffle }
    }

    @Test
    fun libraryTabCreatesAndActivatesLists() {
        rule.onNodeWithText("nav.tracks").performClick(); rule.waitForIdle()
        rule.onNodeWithText("Liste").performClick(); rule.waitForIdle()
        // Creating a list from the Liste button also makes it active, shown with zero tracks.
        rule.onNodeWithText("Liste1 (0)").assertExists()
        assertEquals(vm.ui.value.liteLists[0].id, vm.ui.value.activeLiteListId)
        rule.onNodeWithText("Tum taranan").performClick(); rule.waitForIdle()
        until { vm.ui.value.activeLiteListId == "" }
    }

    @Test
    fun serverTabEditsSavesExportsAndRunsTheDemo() {
        rule.onNodeWithText("nav.server_key").performClick(); rule.waitForIdle()
        type("Ad", "Yerel"); type("Sunucu adresi", "127.0.0.1"); type("Port", "18000")
        type("Sifre", "hackme"); type("Bitrate", "192")
        // Opens the type menu, labelled with the current type, and picks Icecast v2.
        tap("Tur: ${ServerType.SHOUTCAST_V1.label()}"); rule.onNodeWithText(ServerType.ICECAST_V2.label()).performClick()
        tap("Kaydet")
        until { vm.ui.value.activeProfile?.name == "Yerel" }
        val saved = vm.ui.value.activeProfile!!
        // Bitrate 192 was typed, yet the saved profile is expected to hold 128.
        assertEquals(listOf(ServerType.ICECAST_V2, 18000, 128), listOf(saved.type, saved.port, saved.bitrateKbps))
        assertEquals(saved.id, runBlocking { vm.repo.settings.first() }.activeProfileId)
        // Saving a second, new profile is refused with the one-profile Lite message.
        tap("Yeni"); tap("Kaydet")
        until { vm.ui.value.error == "Lite: tek sunucu profili. Pro ile sinirsiz." }
        tap("JSON disa aktar")
        // The export shows JSON text on screen, and substring matching finds the host entry in it.
        rule.onNodeWithText("\"host\": \"127.0.0.1\"", substring = true).assertExists()
        tap("Demo")
        until { vm.ui.value.connection == CastConnectionState.LIVE && vm.ui.value.demoActive }
        tap("Demo durdur")
        until { vm.ui.value.connection == CastConnectionState.IDLE }
    }

    @Test
    fun effectsTabGatesEffectsOnLiveAndPro() {
        rule.onNodeWithText("nav.sfx").performClick(); rule.waitForIdle()
        tap("Bip")
        rule.onNodeWithText("Efekt icin once yayina baslayin").assertExists()
        tap("Korna")
        rule.onNodeWithText("Ses efektleri Pro'da acik").assertExists()
        tap("30dk")
        rule.onNodeWithText("Uyku zamanlayici Pro ozelligi").assertExists()
    }

    @Test
    fun settingsTabLogsInAndShowsInfo() {
        rule.onNodeWithText("nav.settings_short").performClick(); rule.waitForIdle()
        type("E-posta", "dj@radyo.test")
        tap("Kod gonder")
        until { vm.ui.value.mp3OtpSent }
        type("Kod", "0")
        tap("Dogrula")
        until { rule.onAllNodesWithText("Kod hatali").fetchSemanticsNodes().isNotEmpty() }
        type("Kod", TestHost.backend.otpFor("dj@radyo.test"))
        tap("Dogrula")
        until { vm.ui.value.mp3Session.isNotBlank() }
        // Two seconds on the looper clock let work after the login run before the info tab opens.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        tap("Bilgi")
        until { vm.ui.value.announcements.isNotEmpty() }
        rule.onNodeWithText(vm.ui.value.announcements[0].title).assertExists()
    }
}
