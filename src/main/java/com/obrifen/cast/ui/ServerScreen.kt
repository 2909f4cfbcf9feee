/*
 * Draws the server tab: a status card with connect and demo buttons, chips for the saved profiles,
 * an edit form, JSON export and the connection history. The form edits a local draft of the active
 * profile. Nothing reaches CastViewModel until Kaydet passes the draft to saveProfile, and any
 * change of state.activeProfile throws the draft away and reloads it. Connection, error and demo
 * values are only read from CastUiState here, never set.
 */
package com.obrifen.cast.ui

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.data.ServerType
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcLive
import com.obrifen.cast.ui.theme.IrcMuted
import com.obrifen.cast.ui.theme.IrcOk

/** Sekme 2: sunucu profilleri, yayina baslama, demo ve baglanti gecmisi. */
@Composable
internal fun ServerScreen(state: CastUiState, vm: CastViewModel, scale: UiScale, narrow: Boolean) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val live = state.connection == CastConnectionState.LIVE
    // Keyed on state.activeProfile, so the draft resets whenever the active profile changes by
    // equality, and unsaved edits are lost. With no active profile the draft starts from
    // CastRepository.newProfile().
    val draft = remember(state.activeProfile) { mutableStateOf(state.activeProfile ?: CastRepository.newProfile()) }
    val typeOpen = remember { mutableStateOf(false) }
    val exported = remember { mutableStateOf("") }
    // Every field handler copies from this snapshot, so each edit builds on the draft as it stood
    // at the last composition.
    val p = draft.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(scale.pagePad),
        verticalArrangement = Arrangement.spacedBy(scale.gap),
    ) {
        Row { if (live) NavLive(narrow)() else NavServer(narrow)() }
        PanelCard(scale.compact) {
            Text(
                "Durum: ${state.connection.name}",
                color = when (state.connection) {
                    CastConnectionState.LIVE -> IrcOk
                    CastConnectionState.ERROR -> IrcLive
                    else -> IrcMuted
                },
                fontWeight = FontWeight.Bold,
            )
            if (state.error.isNotBlank()) Text(state.error, color = IrcLive, fontSize = scale.bodySp)
            // mmss renders the remaining seconds as minutes and seconds, so 125 gives "2:05".
            if (state.demoActive) Text("Demo: ${mmss(state.demoRemainingSec)} kaldi", color = IrcAccent)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::connect) { Text("Yayina basla") }
                OutlinedButton(onClick = vm::disconnect) { Text("Durdur") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = vm::startDemo) { Text("Demo") }
                OutlinedButton(onClick = vm::stopDemo) { Text("Demo durdur") }
            }
        }
        Text("Profiller", color = IrcAccent, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (pr in state.profiles)
                // A chip is selected only when its id matches the active profile's id, so with no
                // active profile none is. If selectProfile changes state.activeProfile, the draft
                // above reloads.
                FilterChip(pr.id == state.activeProfile?.id, { vm.selectProfile(pr.id) }, label = { Text(pr.name) })
            // Replaces only the local draft; the profile list gains nothing until Kaydet.
            OutlinedButton(onClick = { draft.value = CastRepository.newProfile() }) { Text("Yeni") }
        }
        Field("Ad", p.name, true) { draft.value = p.copy(name = it) }
        Box {
            OutlinedButton(onClick = { typeOpen.value = true }, Modifier.fillMaxWidth()) { Text("Tur: ${p.type.label()}") }
            DropdownMenu(typeOpen.value, { typeOpen.value = false }) {
                // Lists every ServerType entry; picking one copies it into the draft and closes
                // the menu.
                for (t in ServerType.entries) DropdownMenuItem(
                    text = { Text(t.label()) },
                    onClick = { draft.value = p.copy(type = t); typeOpen.value = false },
                )
            }
        }
        // Trimmed on every keystroke, so leading or trailing spaces never stay in the host.
        Field("Sunucu adresi", p.host, true) { draft.value = p.copy(host = it.trim()) }
        // A port of 0 means unset and shows as an empty field.
        Field("Port", if (p.port == 0) "" else p.port.toString(), true) {
            // Keeps digits only, at most five, and maps empty input to 0. So "80a80" becomes 8080
            // and "123456" becomes 12345; this field checks no range within 0..99999.
            draft.value = p.copy(port = it.filter(Char::isDigit).take(5).toIntOrNull() ?: 0)
        }
        Field("Mount", p.mount, true) { draft.value = p.copy(mount = it) }
        Field("Sifre", p.password, true) { draft.value = p.copy(password = it) }
        Field("Kullanici", p.username, true) { draft.value = p.copy(username = it) }
        Field("Bitrate", if (p.bitrateKbps == 0) "" else p.bitrateKbps.toString(), true) {
            // Same rule with three digits, giving 0..999: "1280" becomes 128.
            draft.value = p.copy(bitrateKbps = it.filter(Char::isDigit).take(3).toIntOrNull() ?: 0)
        }
        // Only a note for non-Pro users; this screen itself caps neither bitrate nor profile
        // count.
        if (!state.isPro) Text("Lite: bitrate en fazla 128 kbps, tek profil", color = IrcMuted, fontSize = 11.sp)
        Field("Istasyon adi", p.stationName, true) { draft.value = p.copy(stationName = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.saveProfile(draft.value) }) { Text("Kaydet") }
            OutlinedButton(onClick = { vm.deleteProfile(p.id) }) { Text("Sil") }
        }
        // The export is kept in remembered state so the JSON stays visible below after copying; it
        // clears when the screen leaves composition.
        OutlinedButton(onClick = {
            exported.value = vm.exportProfilesJson()
            clipboard.setText(AnnotatedString(exported.value))
            Toast.makeText(ctx, "JSON panoya kopyalandi", Toast.LENGTH_SHORT).show()
        }) { Text("JSON disa aktar") }
        if (exported.value.isNotEmpty()) SelectionContainer { Text(exported.value, fontSize = 11.sp, color = IrcMuted) }
        Text("Baglanti gecmisi", color = IrcAccent, fontWeight = FontWeight.Bold)
        if (state.connectionHistory.isEmpty()) Text("Kayit yok", color = IrcMuted, fontSize = 12.sp)
        // Shows at most the last 30 entries in reverse list order, so the last appended entry
        // comes first.
        for (e in state.connectionHistory.takeLast(30).asReversed())
            Text("${clock(e.atMs)}  ${e.label}", fontSize = 12.sp, color = IrcMuted)
    }
}
