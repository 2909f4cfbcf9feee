/*
 * Effects tab. It offers a grid of sound-effect buttons and a collapsible jingle list taken from
 * the current queue. It also has a bass-boost slider, switches for automatic crossfade and
 * aircheck recording, and sleep-timer buttons. Every control reads CastUiState and dispatches
 * through small action objects around CastViewModel. The only local state is whether the jingle
 * list is open.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcMuted

/** Sekme 3: ses efektleri, jingle, bas, otomatik crossfade, aircheck ve uyku zamanlayicisi. */
@Composable
internal fun EffectsScreen(state: CastUiState, vm: CastViewModel, scale: UiScale, goTab: (Int) -> Unit) {
    // Plain remember: the open flag resets when the activity is recreated.
    val jingleOpen = remember { mutableStateOf(false) }
    val live = state.connection == CastConnectionState.LIVE
    val small = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
    val sfx = listOf(
        "Bip" to BipSfxAction(vm), "Drop" to DropSfxAction(vm), "Alkis" to AlkisSfxAction(vm),
        "Jingle" to JingleStingSfxAction(vm), "Korna" to HornSfxAction(vm), "Kahkaha" to LaughSfxAction(vm),
        "Whoosh" to PlayWhooshSfxAction(vm), "Haber" to PlayNewsStingSfxAction(vm),
    )
    // The list whose id matches activeLiteListId, or null when none does.
    val activeList = state.liteLists.firstOrNull { it.id == state.activeLiteListId }
    // Without an active list, the scan pool from the view model serves as the queue. Jingle
    // indexes are positions in this queue.
    val queue = activeList?.tracks ?: vm.scanTracks(state.tracks, state.liteLists)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(scale.pagePad),
        verticalArrangement = Arrangement.spacedBy(scale.gap),
    ) {
        Text("Efektler", color = IrcAccent, fontSize = scale.titleSp, fontWeight = FontWeight.Black)
        // Offline, a hint and a jump to the server tab appear. The effect buttons stay enabled.
        if (!live) {
            Text("Efektler yalniz canli yayinda duyulur. Bip ucretsiz, digerleri Pro.", color = IrcMuted, fontSize = 12.sp)
            OutlinedButton(onClick = LiveConsoleGoToTab2(goTab)) { Text("Sunucuya git") }
        }
        // chunked(4) splits the eight effects into two rows of four equal-weight buttons.
        for (row in sfx.chunked(4)) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for ((label, action) in row)
                Button(onClick = action, Modifier.weight(1f), contentPadding = small) { Text(label, fontSize = 11.sp, maxLines = 1) }
        }
        OutlinedButton(onClick = ToggleJingleAction(jingleOpen)) { Text(if (jingleOpen.value) "Jingle listesini kapat" else "Jingle listesi") }
        if (jingleOpen.value) {
            if (queue.isEmpty()) Text("Kuyruk bos", color = IrcMuted, fontSize = 12.sp)
            // Each entry sends its queue position. For example, i = 0 is labelled "J1".
            queue.forEachIndexed { i, t ->
                TextButton(onClick = { jingleAction(i, vm) }) { Text("J${i + 1} · ${t.title}", fontSize = 12.sp, maxLines = 1) }
            }
        }
        SliderRow("Bas guclendirme", state.bassBoost, 0f..1f, SetBassBoostReference(vm))
        // Each row is toggleable as a whole. onCheckedChange = null leaves the switch as display
        // only, so clicks go to the row's action.
        for ((label, on, action) in listOf(
            Triple("Otomatik crossfade", state.autoCrossfade, ToggleAutoCrossfadeReference(vm)),
            Triple("Aircheck kaydi", state.aircheckOn, ToggleAircheckReference(vm)),
        )) Row(
            Modifier.fillMaxWidth().toggleable(on, onValueChange = { action() }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f))
            Switch(on, onCheckedChange = null)
        }
        Text(
            "Uyku zamanlayicisi" + if (state.sleepRemainingSec > 0) " · ${mmss(state.sleepRemainingSec)} kaldi" else "",
            color = IrcMuted, fontSize = 12.sp,
        )
        // Six durations in two rows of three.
        for (row in listOf(0, 15, 30, 60, 90, 120).chunked(3)) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (m in row)
                OutlinedButton(onClick = SetSleepTimerAction(vm, m), Modifier.weight(1f), contentPadding = small) {
                    // SleepTimerLabel returns a RowScope lambda that is invoked here with the
                    // button's own scope.
                    SleepTimerLabel(m, state)(this)
                }
        }
    }
}
