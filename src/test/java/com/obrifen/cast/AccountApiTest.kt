/*
 * Robolectric tests that drive CastViewModel through TestHost and TestHost.backend, waiting on UI
 * state with until rather than fixed sleeps. They cover e-mail code login and its persistence
 * across restarts, the package list and a bank transfer purchase, the free daily YouTube play
 * quota, and paid downloads into a picked document tree and the Downloads collection. They also
 * cover the app config poll and the refusal messages. Each instance takes a fresh e-mail and
 * device id, so backend accounts and quotas never carry over between tests.
 */
package com.obrifen.cast

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastMp3Api
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 5: account, YouTube, MP3 download and app config through the app's view model and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    /**
     * Supplies the app, launch and finish of the view model, condition polling and clock advance
     * used below.
     */
    @get:Rule
    val host = TestHost()

    /** The picked SAF folder "Indirme": lists the documents the app creates in it and keeps their bytes. */
    class PickedFolder : ContentProvider() {
        val files = LinkedHashMap<String, ByteArrayOutputStream>()
        override fun onCreate() = true
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
            val uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(TREE), "root/$name")
            files[name] = ByteArrayOutputStream().also { shadowOf(context!!.contentResolver).registerOutputStream(uri, it) }
            return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
        }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // A URI ending in "children" lists every created file. Any other URI is taken as a
            // document URI whose fourth path segment is the id, such as "root" for the folder
            // itself.
            val ids = if (uri.pathSegments.last() == "children") files.keys.map { "root/$it" } else listOf(uri.pathSegments[3])
            // Without a projection only the id column is returned; columns not handled below come
            // back null.
            val cols = p ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
            return MatrixCursor(cols).apply {
                for (id in ids) addRow(cols.map { col ->
                    when (col) {
                        Document.COLUMN_DOCUMENT_ID -> id
                        // The root reports "Indirme", which the download test waits for as the
                        // folder label.
                        Document.COLUMN_DISPLAY_NAME -> if (id == "root") "Indirme" else id.removePrefix("root/")
                        Document.COLUMN_MIME_TYPE -> if (id == "root") Document.MIME_TYPE_DIR else "audio/mpeg"
                        else -> null
                    }
                }.toTypedArray())
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Every mp3Message shown: a status refresh may replace a message before a poll sees it. */
    private val said = ArrayList<String>()
    /**
     * nanoTime keeps each test's account distinct at the backend.
     */
    private val email = "dj${System.nanoTime()}@ornek.com"
    /**
     * The space in the file name is percent-encoded in the URL.
     */
    private val denizUrl get() = TestHost.backend.baseUrl() + "/media/Deniz%20Sesi.mp3"

    private fun start(): CastViewModel {
        // Each test is its own device for the backend's free play quota.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "dev-$email")
        val vm = host.launch()
        // Runs on viewModelScope, so every message is recorded for as long as that scope is
        // active.
        vm.viewModelScope.launch { vm.ui.collect { said += it.mp3Message } }
        return vm
    }

    /**
     * Keeps the same e-mail and device id, so only what the app stored survives; the tests use
     * this to check that sessions persist and that logout clears them.
     */
    private fun restart(): CastViewModel {
        host.finish()
        return start()
    }

    private fun until(cond: () -> Boolean) = host.until(cond = cond)

    /**
     * Waits for the code to be sent, verifies with the code the backend issued for this address,
     * then waits for both session and status rather than the session alone.
     */
    private fun login(vm: CastViewModel) {
        vm.mp3RequestCode(email)
        until { vm.ui.value.mp3OtpSent }
        vm.mp3VerifyCode(email, TestHost.backend.otpFor(email))
        until { vm.ui.value.mp3Session.isNotBlank() && vm.ui.value.mp3Status.isNotBlank() }
    }

    @Test
    fun loginKeepsTheSessionShowsPlansAndPurchaseAndLogoutClearsIt() {
        var vm = start()
        // Plans load before any login.
        until { vm.ui.value.mp3UpgradePlans.isNotEmpty() }
        assertEquals(listOf("ircmedia-lite", "cast-mp3-100"), vm.ui.value.mp3UpgradePlans.map { it.slug })
        assertEquals("149 TL / 30 gun · gunluk 100", vm.ui.value.mp3PlanPrice)
        login(vm)
        val session = vm.ui.value.mp3Session
        // A fresh account logs in as inactive and without Pro.
        assertEquals(listOf(email, "inactive", false, false), vm.ui.value.run { listOf(mp3Email, mp3Status, mp3Active, isPro) })
        vm = restart()
        // After the restart the stored session returns and its status is fetched again.
        until { vm.ui.value.mp3Session == session && vm.ui.value.mp3Status == "inactive" }
        vm.mp3StartPurchase("cast-mp3-100")
        until { vm.ui.value.mp3Purchase != null }
        val p = vm.ui.value.mp3Purchase!!
        // The purchase reference is also the tail of the chat link.
        assertTrue(p.reference.startsWith("IRC-") && p.waLink.endsWith(p.reference))
        assertEquals(listOf("Cast MP3 100", "Ornek Bank"), listOf(p.planName, p.banks.single().bank))
        vm.mp3MarkPaid()
        // Checked in said because a later status refresh may replace mp3Message before until polls
        // it.
        until { "Dekontu WhatsApp ile gonderin. Ref: ${p.reference}" in said }
        vm.refreshMp3Status()
        // Marking as paid only moves the account to pending; Pro and active stay off.
        until { vm.ui.value.mp3Status == "pending" }
        assertFalse(vm.ui.value.isPro || vm.ui.value.mp3Active)
        vm.mp3Logout()
        until { vm.ui.value.mp3Session == "" }
        vm = restart()
        // Waiting for profiles gives startup time to load stored state before the session is
        // checked as still empty.
        until { vm.ui.value.profiles.isNotEmpty() }
        assertEquals("", vm.ui.value.mp3Session)
    }

    @Test
    fun youtubeSearchPlaysIntoTheLiveStreamUntilTheFreeQuotaEnds() {
        val vm = start()
        vm.youtubeSearch("deniz")
        until { vm.ui.value.mp3Hits.isNotEmpty() }
        val hit = vm.ui.value.mp3Hits.single()
        assertEquals(listOf("Deniz Sesi", denizUrl), listOf(hit.title, hit.url))
        assertEquals("1 oneri · kalan 10/10", vm.ui.value.mp3Message)
        // Plays need a LIVE connection (the refusal test shows the message without one), so the
        // demo is started first.
        vm.startDemo()
        until { vm.ui.value.connection == CastConnectionState.LIVE }
        // Ten plays count the remaining plays down from 9 to 0, while the limit stays 10.
        for (left in 9 downTo 0) {
            vm.youtubePlay(hit.url, hit.title)
            until { vm.ui.value.ytMessage == "Yayinda: Deniz Sesi · kalan $left" }
            assertEquals(listOf(left, 10), listOf(vm.ui.value.freePlaysLeft, vm.ui.value.freePlayLimit))
        }
        assertEquals("Deniz Sesi", vm.ui.value.currentTrack)
        until { vm.ui.value.connectionHistory.any { it.label == "Cal-dinlet: Deniz Sesi" } }
        // The eleventh play is refused: the upsell flag is set and the counter stays at 0.
        vm.youtubePlay(hit.url, hit.title)
        until { vm.ui.value.showProUpsell }
        assertEquals("Paketlere yonlendiriliyorsunuz", vm.ui.value.statusMessage)
        assertEquals(listOf("Gunluk ucretsiz hak bitti (10)", "0"), listOf(vm.ui.value.ytMessage, "${vm.ui.value.freePlaysLeft}"))
        vm.stopDemo()
    }

    @Test
    fun paidAccountDownloadsToThePickedFolderAndDownloadsThenBackToLite() {
        // Built under authority test.dl so that TREE resolves to this provider.
        val folder = Robolectric.buildContentProvider(PickedFolder::class.java).create(ProviderInfo().apply { authority = "test.dl" }).get()
        // The shadow resolver opens no real files here; the Downloads row gets a stream of its own.
        val downloads = ByteArrayOutputStream()
        shadowOf(host.app.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), downloads)
        val vm = start()
        // Picking the tree makes the app query the provider's root, whose display name becomes the
        // folder label.
        vm.setMusicTree(TREE)
        until { vm.ui.value.musicFolderLabel == "Indirme" }
        // Setting the account as paid before login makes the first status fetch return the active
        // 100-a-day plan.
        TestHost.setPaid(email)
        login(vm)
        until { vm.ui.value.isPro }
        assertEquals(listOf("active", "Cast MP3 100", 100), vm.ui.value.run { listOf(mp3Status, mp3PlanName, mp3Limit) })
        host.pass(1300) // the library refresh drops calls within 1.2 s of the last scan
        vm.mp3Download(CastMp3Api.SearchHit("Deniz Sesi", denizUrl, ""))
        until { "Kaydedildi (klasor + Indirilenler): Deniz Sesi" in said }
        val bytes = File(TestHost.media, "Deniz Sesi.mp3").readBytes()
        // The bytes served from TestHost.media must reach both the picked folder and the Downloads
        // row unchanged.
        assertArrayEquals(bytes, folder.files["Deniz Sesi.mp3"]!!.toByteArray())
        assertArrayEquals(bytes, downloads.toByteArray())
        // The last insert is the Downloads row, and its relative path decides the subfolder.
        val row = shadowOf(host.app.contentResolver).insertStatements.last().contentValues
        assertEquals("Download/IRCMedia", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        // The library refresh then lists the new file under the provider's URI.
        until { vm.ui.value.tracks.any { it.uri.startsWith("content://test.dl/") && it.title == "Deniz Sesi" } }
        // returnToLite clears the session and Pro together.
        vm.returnToLite()
        until { vm.ui.value.mp3Session == "" }
        assertFalse(vm.ui.value.isPro)
    }

    @Test
    fun appConfigReachesTheStateOnStartAndAgainOnThePoll() {
        val vm = start()
        // Lets 1.3 s of main-looper time pass before waiting for the first config.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        until { vm.ui.value.announcements.isNotEmpty() }
        val base = TestHost.backend.baseUrl()
        assertEquals(listOf("Hos geldiniz"), vm.ui.value.announcements.map { it.title })
        assertEquals(listOf(true, false, "$base/app/IRCMedia.apk", "1.5", "$base/destek"),
            vm.ui.value.run { listOf(updateAvailable, updateForce, updateApkUrl, updateVersionName, supportWeb) })
        // Clearing the fields by hand means the next check passes only after the config is fetched
        // again.
        vm._ui.update { it.copy(announcements = emptyList(), updateAvailable = false) }
        // 45 s of looper time gives the periodic poll room to run again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        until { vm.ui.value.announcements.isNotEmpty() && vm.ui.value.updateAvailable }
    }

    @Test
    fun refusalsGiveTheirMessagesAndAnInvalidSessionDropsPro() {
        val vm = start()
        vm.mp3StartPurchase("cast-mp3-100")
        // Asserted at once without until, so this refusal must be set before the call returns.
        assertEquals("Once e-posta kodunu dogrulayin", vm.ui.value.statusMessage)
        vm.youtubePlay("deniz")
        until { vm.ui.value.ytMessage == "Once Sunucu ayarlayip Yayina basla, sonra dinlet" }
        vm.mp3RequestCode("yanlis")
        until { vm.ui.value.statusMessage == "Gecerli e-posta girin" }
        vm.mp3RequestCode(email)
        until { vm.ui.value.mp3OtpSent }
        // Adds one to the real code modulo 1_000_000 and pads to six digits, so the code is always
        // wrong but well formed: 123456 becomes 123457 and 999999 becomes 000000.
        vm.mp3VerifyCode(email, "%06d".format((TestHost.backend.otpFor(email).toInt() + 1) % 1_000_000))
        until { vm.ui.value.statusMessage == "Kod hatali" }
        assertEquals("", vm.ui.value.mp3Session)
        login(vm)
        // A logged-in account without a package may not download.
        vm.mp3Download(CastMp3Api.SearchHit("Deniz Sesi", denizUrl, ""))
        until { "MP3 indirme paket gerektirir" in said }
        // Injects an unknown session with Pro set straight into the state; the next refresh must
        // answer expired, drop Pro and report the invalid session.
        vm._ui.update { it.copy(mp3Session = "bilinmeyen", isPro = true) }
        vm.refreshMp3Status()
        until { vm.ui.value.mp3Status == "expired" }
        assertEquals(listOf(false, "Oturum gecersiz"), listOf(vm.ui.value.isPro, vm.ui.value.mp3Message))
    }

    companion object {
        /**
         * Tree URI of PickedFolder's root, passed to setMusicTree.
         */
        const val TREE = "content://test.dl/tree/root"
    }
}
