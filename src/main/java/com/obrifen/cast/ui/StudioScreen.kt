/*
 * Draws the live console tab and holds small helpers the other screens also call: mmss for
 * countdowns, clock for timestamps and SliderRow for labelled percentage sliders. StudioScreen
 * shows a setup card until setup is marked done, then three sub-tabs for microphone, decks and
 * broadcast status. Every control sends an action to CastViewModel, and every value shown comes
 * back through CastUiState. Moves to other main tabs go through the goTab callback, which gets 1
 * for the music folder and 2 for the server.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcLive
import com.obrifen.cast.ui.theme.IrcMuted
import com.obrifen.cast.ui.theme.IrcOk
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Integer division gives whole minutes and the zero-padded remainder gives seconds. So 125 gives
 * "2:05", 59 gives "0:59" and 3600 gives "60:00", since minutes are never folded into hours.
 */
internal fun mmss(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)

/**
 * Builds a new formatter on each call. It uses the JVM default time zone; Locale.ROOT only fixes
 * digits and symbols, so 0 ms shows midnight only in a UTC zone.
 */
internal fun clock(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(ms))

/** Etiket + deger + kaydirici. */
@Composable
internal fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // The percentage is value times 100, truncated: 0.257 shows 25% and a gain of 1.5 shows 150%.
    Text("$label: ${(value * 100).toInt()}%", fontSize = 12.sp, color = IrcMuted)
    // The slider shows the caller's value, so it moves only when onChange leads to a new value
    // being passed back in.
    Slider(value = value, onValueChange = onChange, valueRange = range)
}

/** Sekme 0: canli konsol (mikrofon, decks, yayin). */
@Composable
internal fun StudioScreen(state: CastUiState, vm: CastViewModel, scale: UiScale, goTab: (Int) -> Unit) {
    // rememberSaveable keeps the sub-tab across configuration changes; 0 is the microphone, 1 the
    // decks and any other value the broadcast view.
    val liveTab = rememberSaveable { mutableIntStateOf(0) }
    val live = state.connection == CastConnectionState.LIVE
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(scale.pagePad),
        verticalArrangement = Arrangement.spacedBy(scale.gap),
    ) {
        if (!live) OutlinedButton(onClick = LiveConsoleGoToTab2(goTab)) { Text("Sunucuya git") }
        // The card stays until state.setupDone is true. Each shortcut shows only while its own
        // check is false, and setup can be marked done with checks still open.
        if (!state.setupDone) PanelCard(scale.compact) {
            Text("Kurulum", color = IrcAccent, fontWeight = FontWeight.Bold)
            if (!state.setupMusicOk) OutlinedButton(onClick = { goTab(1) }) { Text("Muzik klasoru sec") }
            if (!state.setupServerOk) OutlinedButton(onClick = { goTab(2) }) { Text("Sunucu ayarla") }
            Button(onClick = vm::markSetupDone) { CompleteSetupText() }
        }
        TabRow(selectedTabIndex = liveTab.intValue) {
            Tab(liveTab.intValue == 0, LiveConsoleSelectTab0(liveTab), text = { Text("Mikrofon", maxLines = 1) })
            Tab(liveTab.intValue == 1, LiveConsoleSelectTab1(liveTab), text = { Text("Decks", maxLines = 1) })
            Tab(liveTab.intValue == 2, LiveConsoleSelectTab2(liveTab), text = { Text("Yayin", maxLines = 1) })
        }
        when (liveTab.intValue) {
            0 -> {
                // Sends the opposite of the current state.speaking and turns the live colour while
                // speaking, so one press starts talking and the next stops it.
                Button(
                    onClick = { vm.setSpeaking(!state.speaking) },
                    modifier = Modifier.fillMaxWidth().height(scale.speakH),
                    colors = ButtonDefaults.buttonColors(containerColor = if (state.speaking) IrcLive else IrcAccent),
                ) {
                    MicIcon()
                    Spacer(Modifier.width(8.dp))
                    Text(if (state.speaking) "Birak" else "Konus", fontSize = scale.titleSp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(state.speakLocked, vm::toggleSpeakLock, label = { Text("Kilit") })
                    FilterChip(state.micMuted, vm::toggleMicMute, label = { Text("Sessiz") })
                }
                Text("Mikrofon seviyesi", fontSize = 11.sp, color = IrcMuted)
                // Peaks are clamped to 0..1, the range the indicator draws, and the lambda form
                // reads the value at draw time.
                LinearProgressIndicator(progress = { state.peakMic.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                // Both gains run from 0 to 2, so SliderRow labels them up to 200%; ducking stays
                // within 0..1.
                SliderRow("Mikrofon", state.micGain, 0f..2f, MicGainSetter(vm))
                SliderRow("Muzik", state.musicGain, 0f..2f, MusicGainSetter(vm))
                SliderRow("Ducking", state.duckingRatio, 0f..1f, DuckingSetter(vm))
            }
            1 -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MusicNoteIcon()
                    Spacer(Modifier.width(6.dp))
                    Text(state.currentTrack.ifBlank { "Calan yok" }, fontWeight = FontWeight.Bold, maxLines = 2)
                }
                Text("A: ${state.deckATitle.ifBlank { "-" }}", fontSize = scale.bodySp)
                Text("B: ${state.deckBTitle.ifBlank { "-" }}", fontSize = scale.bodySp)
                LinearProgressIndicator(progress = { state.peakMusic.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Narrow horizontal padding shared by the three equal-weight transport
                    // buttons.
                    val pad = PaddingValues(horizontal = 6.dp)
                    OutlinedButton(onClick = { vm.previous() }, Modifier.weight(1f), contentPadding = pad) {
                        SkipPreviousIcon(); Text("Geri", fontSize = 11.sp)
                    }
                    OutlinedButton(onClick = { vm.stopMusic() }, Modifier.weight(1f), contentPadding = pad) {
                        StopIcon(); Text("Dur", fontSize = 11.sp)
                    }
                    OutlinedButton(onClick = { vm.next() }, Modifier.weight(1f), contentPadding = pad) {
                        SkipNextIcon(); Text("Ileri", fontSize = 11.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // queueIndex is raised to at least 0, so an index of -1 starts the first queue
                    // entry.
                    Button(onClick = { vm.playTrack(state.queueIndex.coerceAtLeast(0)) }) { Text("Baslat") }
                    // Karisik cal sends shufflePlay at once, while the chip beside it only sends
                    // toggleShuffle and shows state.shuffle.
                    Button(onClick = vm::shufflePlay) { Text("Karisik cal") }
                    FilterChip(state.shuffle, vm::toggleShuffle, label = { Text("Karisik") })
                }
                SliderRow("Crossfade A>B", state.crossfade, 0f..1f, CrossfadeSetter(vm))
            }
            else -> {
                // The start time shows only while the connection is LIVE.
                Text(
                    if (live) "Yayinda · baslangic ${clock(state.liveStartedAtMs)}" else "Yayin kapali",
                    color = if (live) IrcOk else IrcMuted, fontWeight = FontWeight.Bold,
                )
                if (state.demoActive) Text("Demo: ${mmss(state.demoRemainingSec)} kaldi", color = IrcAccent)
                // The last 8 history entries, last appended first, where the server tab shows 30.
                for (e in state.connectionHistory.takeLast(8).asReversed())
                    Text("${clock(e.atMs)}  ${e.label}", fontSize = 12.sp, color = IrcMuted)
            }
        }
    }
}
