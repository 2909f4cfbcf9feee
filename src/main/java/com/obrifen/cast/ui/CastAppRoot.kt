/*
 * Root Compose screen. It picks a UiScale from the available width and shows one of five tabs
 * above a bottom navigation bar, with a status line on top. It keeps the screen awake while live,
 * owns the SAF folder picker used by the music tab, and shows the Pro upsell dialog when the state
 * asks for it. State arrives as CastUiState and every action goes back through CastViewModel.
 * PanelCard and Field are shared building blocks for the tab screens.
 */
package com.obrifen.cast.ui

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.IrcBg
import com.obrifen.cast.ui.theme.IrcBorder
import com.obrifen.cast.ui.theme.IrcCard
import com.obrifen.cast.ui.theme.IrcLive
import com.obrifen.cast.ui.theme.IrcMuted

/** Kok ekran: bes sekme, klasor secici, yayinda ekran acik, Pro daveti. */
@Composable
fun CastAppRoot(state: CastUiState, vm: CastViewModel) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the selected tab across configuration changes.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val live = state.connection == CastConnectionState.LIVE
    // null when the context is not an Activity, in which case no window flags are set.
    val window = (ctx as? Activity)?.window
    // Keyed on live, so the effect reruns on every change of live. The flag is added only when
    // live, and the returned disposable runs before the next run or when the root leaves
    // composition.
    DisposableEffect(live) {
        if (live) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }
    // A cancelled picker returns null and changes nothing.
    val treePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { vm.setMusicTree(it.toString()) }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: a 340 dp width takes the compact scale with 10 dp page padding and 18 sp
        // titles. 360 dp or more gets 16 dp and 22 sp.
        val narrow = maxWidth < 360.dp
        val scale = if (narrow) UiScale(true, 10.dp, 8.dp, 18.sp, 12.sp, 56.dp, 40.dp)
        else UiScale(false, 16.dp, 12.dp, 22.sp, 14.sp, 72.dp, 44.dp)
        // Studio and Effects receive this so their buttons can switch tabs.
        val goTab = CastAppRootSelectTab(tab)
        Scaffold(
            containerColor = IrcBg,
            bottomBar = { NavigationBar(containerColor = IrcCard) { CastAppRootNavBar(tab, narrow, state) } },
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                // The answer to the last action, on whichever tab it was taken.
                Text(
                    if (live) "CANLI · ${state.statusMessage}" else state.statusMessage,
                    Modifier.padding(horizontal = scale.pagePad, vertical = 4.dp),
                    color = if (live) IrcLive else IrcMuted, fontSize = scale.bodySp, fontWeight = FontWeight.Bold,
                )
                // Index 4, and any unexpected value, shows Settings, which also gets the tab
                // state.
                when (tab.intValue) {
                    0 -> StudioScreen(state, vm, scale, goTab)
                    1 -> MusicScreen(state, vm, scale, treePicker)
                    2 -> ServerScreen(state, vm, scale, narrow)
                    3 -> EffectsScreen(state, vm, scale, goTab)
                    else -> SettingsScreen(state, vm, scale, narrow, tab)
                }
            }
        }
        // Drawn inside the box over the Scaffold, so it appears on whichever tab is open.
        if (state.showProUpsell) AlertDialog(
            onDismissRequest = vm::dismissProUpsell,
            title = { Text(state.proLabel) },
            text = { Text("Bu ozellik Pro: ${state.proPrice.toInt()} TL. Paketler Hesap sekmesinde.") },
            confirmButton = {
                TextButton(onClick = { vm.dismissProUpsell(); CastTabSelect4(tab)() }) { Text("Paketler") }
            },
            dismissButton = { TextButton(onClick = vm::dismissProUpsell) { Text("Kapat") } },
        )
    }
}

/** Kenarlikli kart; compact daha siki bosluk verir. */
@Composable
internal fun PanelCard(compact: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = IrcCard),
        border = BorderStroke(1.dp, IrcBorder),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(if (compact) 8.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp),
            content = content,
        )
    }
}

/** Etiketli metin alani; dolu iken sagda temizleme dugmesi. */
@Composable
internal fun Field(label: String, value: String, singleLine: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = if (value.isEmpty()) null else {
            { IconButton(onClick = ClearFieldAction(onChange)) { Icon(Icons.Default.Clear, "Temizle") } }
        },
    )
}
