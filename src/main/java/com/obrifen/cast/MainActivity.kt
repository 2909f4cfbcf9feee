/*
 * Drives the launch flow: it shows the Compose UI bound to the view model's state, then asks at
 * runtime only for the permissions still missing. Once the user answers, the result callback
 * decides what the view model starts. The music library is refreshed after a storage grant and
 * again on every resume.
 */
package com.obrifen.cast

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.obrifen.cast.ui.CastAppRoot
import com.obrifen.cast.ui.theme.IRCMediaTheme

class MainActivity : ComponentActivity() {

    private val vm: CastViewModel by viewModels()

    /**
     * The result map holds only the permissions that were asked for. If the mic was granted
     * earlier and only storage is asked now, RECORD_AUDIO is absent, so this takes the
     * bootstrapService branch.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true) vm.onMicPermissionGranted()
        else vm.bootstrapService()
        // Either key counts as a storage grant, because API 33+ asks for READ_MEDIA_AUDIO and
        // older versions ask for READ_EXTERNAL_STORAGE.
        if (result[Manifest.permission.READ_MEDIA_AUDIO] == true || result[Manifest.permission.READ_EXTERNAL_STORAGE] == true)
            vm.refreshMusicLibrary()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { IRCMediaTheme { val ui = vm.ui.collectAsState(); CastAppRoot(ui.value, vm) } }
        requestNeededPermissionsOrStart()
    }

    override fun onResume() { super.onResume(); vm.refreshMusicLibrary(false) }

    /**
     * Builds the permission list for the running API level and keeps only the ungranted ones. When
     * none remain, the launcher is never called, so the service is started here directly instead
     * of from the callback.
     */
    private fun requestNeededPermissionsOrStart() {
        val need = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.POST_NOTIFICATIONS)
                add(Manifest.permission.READ_MEDIA_AUDIO)
            } else add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) vm.bootstrapService() else permissionLauncher.launch(need.toTypedArray())
    }
}
