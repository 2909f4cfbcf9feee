/*
 * Launches MainActivity under Robolectric with native graphics and checks three things: the five
 * navigation labels are present, the activity's CastViewModel holds the CastService instance that
 * TestHost bound, and that service posted a foreground notification. It then writes a screenshot
 * and the full semantics tree to files. TestHost is rule order 0 so the service and its binding
 * exist before the compose rule (order 1) starts the activity.
 */
package com.obrifen.cast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Job 1, and the README's start command: MainActivity shows the five-tab root, starts and binds
 * CastService, whose foreground notification is posted. Writes target/start/screen.png and
 * target/start/ui.txt for a person to look at.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0)
    val host = TestHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsFiveTabsAndBindsTheService() {
        rule.waitForIdle()
        // Advancing the main looper two seconds runs delayed start-up posts, such as the binding
        // and the notification. The waitForIdle calls on either side let Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        rule.waitForIdle()
        for (label in listOf("nav.studio", "nav.tracks", "nav.server_key", "nav.sfx", "nav.settings_short"))
            rule.onNodeWithText(label).assertExists()
        val vm = rule.activity.run { androidx.lifecycle.ViewModelProvider(this)[CastViewModel::class.java] }
        // assertSame, not assertEquals: the view model must hold the very instance TestHost handed
        // to bindService.
        assertSame(host.service, vm.service)
        val note = shadowOf(host.service).lastForegroundNotification
        assertNotNull(note)
        // android.title is the notification's title extra.
        assertEquals("IRCMedia", note!!.extras.getString("android.title"))

        val out = File("target/start").apply { mkdirs() }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size. Drawing real pixels into it relies on
        // the NATIVE graphics mode.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File(out, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Int.MAX_VALUE as the depth prints the whole unmerged tree.
        File(out, "ui.txt").writeText(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
    }
}
