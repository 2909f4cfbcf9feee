/*
 * Draws the settings tab as two panes under a tab row. The account pane handles e-mail code login,
 * package status and purchase, and YouTube/MP3 search. The info pane shows announcements, update
 * state and support links. Both panes only read CastUiState and hand actions to CastViewModel or
 * to the platform through intents, while typed text and open flags live in remembered local state.
 * The main tab state is passed down so an account action can use it.
 */
package com.obrifen.cast.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.IrcAccent
import com.obrifen.cast.ui.theme.IrcMuted
import com.obrifen.cast.ui.theme.IrcOk

/** Sekme 4: Hesap (giris, paket, odeme, YouTube/MP3 arama) ve Bilgi (duyuru, guncelleme, destek). */
@Composable
internal fun SettingsScreen(state: CastUiState, vm: CastViewModel, scale: UiScale, narrow: Boolean, tab: MutableIntState) {
    // rememberSaveable keeps the chosen pane across configuration changes; 0 is the account pane
    // and any other value the info pane.
    val settingsTab = rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = settingsTab.intValue) {
            Tab(settingsTab.intValue == 0, AboutInfoTabClick0(settingsTab), text = { NavAccount(state, narrow)() })
            Tab(settingsTab.intValue == 1, AboutInfoTabClick1(settingsTab), text = { NavInfo(narrow)() })
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(scale.pagePad),
            verticalArrangement = Arrangement.spacedBy(scale.gap),
        ) {
            if (settingsTab.intValue == 0) AccountPane(state, vm, scale, tab) else InfoPane(state, scale)
        }
    }
}

/**
 * Shows the login form only while state.mp3Session is blank; once a session exists, a card with
 * plan, expiry, daily usage and logout replaces it. The package list, any pending purchase and the
 * search section show in both cases.
 */
@Composable
private fun AccountPane(state: CastUiState, vm: CastViewModel, scale: UiScale, tab: MutableIntState) {
    val ctx = LocalContext.current
    // Seeded from state.mp3Email on first composition only, so later changes to that field never
    // overwrite what the user typed.
    val email = remember { mutableStateOf(state.mp3Email) }
    val code = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }
    val packagesOpen = remember { mutableStateOf(false) }
    if (state.mp3Message.isNotBlank()) Text(state.mp3Message, color = IrcAccent, fontSize = scale.bodySp)
    if (state.mp3Session.isBlank()) {
        Text("Giris: e-posta ile kod", color = IrcMuted, fontSize = 12.sp)
        // Trimmed on every keystroke, as is the code field below.
        Field("E-posta", email.value, true) { email.value = it.trim() }
        Button(onClick = { vm.mp3RequestCode(email.value) }) { Text("Kod gonder") }
        // The code field and Dogrula appear only after state.mp3OtpSent is set.
        if (state.mp3OtpSent) {
            Field("Kod", code.value, true) { code.value = it.trim() }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank e-mail field falls back to state.mp3Email, so verify and resend still
                // work after the field was cleared.
                Button(onClick = { vm.mp3VerifyCode(email.value.ifBlank { state.mp3Email }, code.value) }) { Text("Dogrula") }
                TextButton(onClick = { vm.mp3RequestCode(email.value.ifBlank { state.mp3Email }) }) { ResendCodeText() }
            }
        }
    } else PanelCard(scale.compact) {
        Text(state.mp3Email, fontWeight = FontWeight.Bold)
        Text(
            "Paket: ${state.mp3PlanName.ifBlank { "-" }} · ${state.mp3Status}" + if (state.isPro) " · Pro" else "",
            color = if (state.mp3Active) IrcOk else IrcMuted, fontSize = scale.bodySp,
        )
        if (state.mp3Expires.isNotBlank()) Text("Bitis: ${state.mp3Expires} (${state.mp3DaysLeft} gun)", fontSize = 12.sp)
        Text("Bugun: ${state.mp3Today} / ${state.mp3Limit}", fontSize = 12.sp, color = IrcMuted)
        LinearProgressIndicator(progress = Mp3UsageRatio(state), modifier = Modifier.fillMaxWidth())
        // The renew button shows only while state.mp3NeedsRenew is set.
        if (state.mp3NeedsRenew) Button(onClick = Mp3PurchaseStartAction(vm, state)) { RenewPackageText() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = vm::mp3Logout) { Text("Cikis") }
            // This handler is built from CastViewModel and from an action over the shared main tab
            // state, so leaving Pro can also act on the main tabs.
            OutlinedButton(onClick = AuthBackToLite(vm, CastTabSelect0(tab))) { Text("Lite moda don") }
        }
    }
    // The limit-reached link below gets an action built the same way from packagesOpen, so both
    // controls drive the same flag.
    OutlinedButton(onClick = TogglePackagesOpenAction(packagesOpen)) { Text(if (packagesOpen.value) "Paketleri gizle" else "Paketler") }
    if (packagesOpen.value) {
        if (state.mp3UpgradePlans.isEmpty()) Text("Paket listesi yok", color = IrcMuted, fontSize = 12.sp)
        // One full-width button per upgrade plan; an empty list shows only the note above.
        for (p in state.mp3UpgradePlans) Button(onClick = Mp3PlanPurchaseAction(vm, p), Modifier.fillMaxWidth()) { Mp3PlanLabel(p)(this) }
    }
    // The payment card exists only while state.mp3Purchase is non-null.
    state.mp3Purchase?.let { p ->
        PanelCard(scale.compact) {
            Text("Odeme bekleniyor: ${p.planName}", color = IrcAccent, fontWeight = FontWeight.Bold)
            Text("Referans: ${p.reference}")
            Text("Tutar: ${p.amount} TL", fontSize = 12.sp)
            // One entry per bank account, with the IBAN on its own line.
            for (b in p.banks) Text("${b.bank} · ${b.holder}\n${b.iban}", fontSize = 12.sp, color = IrcMuted)
            Button(onClick = AuthMarkPaid(vm)) { NotifyDismissText() }
            // Shown only when the purchase carries a non-blank link.
            if (p.waLink.isNotBlank()) OutlinedButton(onClick = AuthWaLink(ctx, p)) { WhatsAppReceiptRow() }
        }
    }
    Text("YouTube / MP3", color = IrcAccent, fontWeight = FontWeight.Bold)
    // The free play counter and the limit link appear only without Pro, and the link only once no
    // plays are left.
    if (!state.isPro) Text("Ucretsiz: ${state.freePlaysLeft} / ${state.freePlayLimit}", fontSize = 12.sp, color = IrcMuted)
    if (!state.isPro && state.freePlaysLeft <= 0) TextButton(onClick = TogglePackagesOpenAction(packagesOpen)) { LimitReachedText() }
    Field("Sarki ara", q.value, true, Mp3QueryChangeAction(vm, q))
    // Disabled while state.mp3Busy is set, so no new search can be sent until that flag clears.
    Button(onClick = Mp3YoutubeSearchAction(vm, q), enabled = !state.mp3Busy) { Mp3SearchButtonLabel(state)(this) }
    if (state.ytMessage.isNotBlank()) Text(state.ytMessage, fontSize = scale.bodySp, color = IrcMuted)
    // Each hit gets a compact card; Cal and Indir both hand the whole hit to CastViewModel.
    for (hit in state.mp3Hits) PanelCard(true) {
        Text(hit.title, fontSize = scale.bodySp, maxLines = 2)
        if (hit.uploader.isNotBlank()) Text(hit.uploader, fontSize = 11.sp, color = IrcMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = YoutubePlayAction(vm, hit)) { Text("Cal") }
            OutlinedButton(onClick = { vm.mp3Download(hit) }) { Text("Indir") }
        }
    }
}

/**
 * Keeps its own saveable sub-tab index: 0 shows announcements, 1 the update state, and every other
 * value the support section.
 */
@Composable
private fun InfoPane(state: CastUiState, scale: UiScale) {
    val ctx = LocalContext.current
    val infoTab = rememberSaveable { mutableIntStateOf(0) }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = AboutInfoTabClick0(infoTab)) { Text("Duyurular") }
        TextButton(onClick = AboutInfoTabClick1(infoTab)) { Text("Guncelleme") }
        TextButton(onClick = AboutInfoTabClick2(infoTab)) { Text("Destek") }
    }
    when (infoTab.intValue) {
        0 -> {
            if (state.announcements.isEmpty()) Text("Duyuru yok", color = IrcMuted)
            for (a in state.announcements) PanelCard(scale.compact) {
                Text(a.title, color = IrcAccent, fontWeight = FontWeight.Bold)
                Text(a.body, fontSize = scale.bodySp)
            }
        }
        // With no update flagged only the current version shows; the Guncelle button also needs a
        // non-blank APK URL.
        1 -> if (state.updateAvailable) {
            Text(
                "Yeni surum: ${state.updateVersionName}" + if (state.updateForce) " (zorunlu)" else "",
                color = IrcAccent, fontWeight = FontWeight.Bold,
            )
            if (state.updateChangelog.isNotBlank()) Text(state.updateChangelog, fontSize = scale.bodySp)
            if (state.updateApkUrl.isNotBlank()) Button(onClick = AboutUpdateLink(ctx, state)) { Text("Guncelle") }
        } else Text("Surum ${state.appVersion} guncel", color = IrcOk)
        else -> {
            Button(onClick = OpenSupportChatAction(state, ctx)) { WhatsAppSupportText() }
            // Opens state.supportWeb with ACTION_VIEW; the button is hidden while that string is
            // blank.
            if (state.supportWeb.isNotBlank()) OutlinedButton(onClick = {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.supportWeb)))
            }) { Text("Web destek") }
            Text("Surum ${state.appVersion}", color = IrcMuted, fontSize = 12.sp)
        }
    }
}
