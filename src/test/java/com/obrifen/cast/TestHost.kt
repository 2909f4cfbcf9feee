package com.obrifen.cast

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import com.obrifen.cast.service.CastService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * Prepares the host as a device would be for each test: permissions granted, CastService created
 * and handed to bindService (Robolectric does not start services by itself), the backend
 * stand-in running and the app pointed at it. It also clears the statics that outlive a test in
 * Robolectric's shared class loader (the view-model factory's Application, the DataStore).
 */
class TestHost(private val grant: Boolean = true) : ExternalResource() {
    lateinit var app: Application
    lateinit var serviceController: ServiceController<CastService>
    val service: CastService get() = serviceController.get()

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        resetDataStore()
        System.setProperty("ircmedia.api.base", backend.baseUrl())
        app = ApplicationProvider.getApplicationContext()
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
        )
        serviceController = Robolectric.buildService(CastService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CastService::class.java),
            service.onBind(Intent(app, CastService::class.java)),
        )
    }

    private var activity: ActivityController<MainActivity>? = null

    /** Launches MainActivity as the launcher does; returns its view model once the service is bound. */
    fun launch(): CastViewModel {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(activity!!.get())[CastViewModel::class.java]
        until { vm.service != null }
        return vm
    }

    /** Ends the launched activity and its view model, as closing the app does. */
    fun finish() {
        activity!!.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for cond while the main looper's clock keeps pace with the wall clock, as on a device. */
    fun until(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    /** Lets ms pass on both clocks. */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    override fun after() {
        runCatching { serviceController.destroy() }
        resetDataStore()
    }

    /** A fresh DataStore for this test's files dir (the delegate caches its first instance). */
    fun resetDataStore() {
        val holder = Class.forName("com.obrifen.cast.data.DataStoreKt")
        val delegate = holder.getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    companion object {
        /** Audio files the backend stand-in searches, plays and downloads. */
        val media: File by lazy {
            File(System.getProperty("java.io.tmpdir"), "ircmedia-test-media").apply {
                mkdirs()
                listOf("Deniz Sesi.mp3", "Yagmur Altinda.mp3", "Gece Yolu.mp3").forEach {
                    File(this, it).writeBytes(ByteArray(4096) { i -> (i % 251).toByte() })
                }
            }
        }
        val backend: BackendStub by lazy { BackendStub.start(0, media) }

        /** Marks an account paid in the stand-in's own set of paid accounts: only the tests do this. */
        @Suppress("UNCHECKED_CAST")
        fun setPaid(email: String) = synchronized(backend) {
            (BackendStub::class.java.getDeclaredField("paid").apply { isAccessible = true }.get(backend) as MutableSet<String>).add(email)
        }
    }
}
