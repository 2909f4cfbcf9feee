package com.obrifen.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrifen.cast.data.CastMp3Api
import com.obrifen.cast.data.CastRepository
import com.obrifen.cast.data.CastUiState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CastViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = CastRepository(application)

    private val _ui = MutableStateFlow(
        CastUiState(
            appId = repo.appId,
            bridgeBaseUrl = repo.bridgeBaseUrl.ifBlank { CastBridgeConfig.defaultBridgeBaseUrl() },
            mp3Enabled = repo.castMp3Enabled,
            mp3BaseUrl = repo.castMp3BaseUrl,
            mp3Session = repo.castMp3Session,
            mp3Email = repo.castMp3Email
        )
    )

    fun refreshMp3Status() {
        val session = _ui.value.mp3Session
        // Without a stored session there is nothing to query, so no request is made.
        if (session.isBlank()) return
        viewModelScope.launch {
            // A failed status lookup leaves the UI state untouched, with no message shown.
            CastMp3Api.getSessionStatus(session).getOrElse {
                return@launch
            }.also { acc ->
                applyMp3Account(acc, loginMessage = true)
            }
        }
    }

    fun mp3RequestCode(email: String, purchase: Boolean = false) {
        viewModelScope.launch {
            _ui.update {
                // Clears codeSent so a previous code-entry step is hidden until this request
                // succeeds.
                it.copy(isLoading = true, statusMessage = "Kod gonderiliyor...", codeSent = false)
            }
            CastMp3Api.requestOtp(email.trim(), if (purchase) "purchase" else "login")
                .onSuccess {
                    _ui.update {
                        it.copy(
                            isLoading = false,
                            mp3Email = email.trim(),
                            codeSent = true,
                            statusMessage = "Kod e-postaniza gonderildi. Asagidan dogrulayin."
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(isLoading = false, codeSent = false, statusMessage = e.message ?: "Kod gonderilemedi")
                    }
                }
        }
    }

    fun mp3VerifyCode(email: String, code: String, purchase: Boolean = false, planSlug: String? = null) {
        viewModelScope.launch {
            _ui.update { it.copy(isLoading = true, statusMessage = "Dogrulaniyor...") }
            CastMp3Api.verifyOtp(email.trim(), code.trim(), if (purchase) "purchase" else "login")
                .onSuccess { (session, account) ->
                    repo.setMp3Auth(session, account.email.ifBlank { email.trim() })
                    _ui.update {
                        it.copy(
                            isLoading = false,
                            codeSent = false,
                            mp3Session = session,
                            mp3Email = account.email.ifBlank { email.trim() }
                        )
                    }
                    applyMp3Account(account, loginMessage = true)
                    // Relies on the update above having already stored the session in the UI
                    // state, because mp3StartPurchase and refreshMp3Status read it from there and
                    // do nothing if it is blank.
                    if (purchase && !account.active) {
                        mp3StartPurchase(planSlug)
                    } else {
                        refreshMp3Status()
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(isLoading = false, statusMessage = e.message ?: "Kod hatali")
                    }
                }
        }
    }

    fun mp3StartPurchase(planSlug: String? = null) {
        val session = _ui.value.mp3Session
        // A purchase needs a verified session; without one, only a prompt message is set.
        if (session.isBlank()) {
            _ui.update { it.copy(statusMessage = "Once e-posta kodunu dogrulayin") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(isLoading = true) }
            CastMp3Api.purchaseStart(session, planSlug)
                .onSuccess { p ->
                    _ui.update {
                        it.copy(
                            isLoading = false,
                            pendingPurchase = p,
                            statusMessage = "Havale referansi hazir · ${p.planName}"
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(isLoading = false, statusMessage = e.message ?: "Siparis hatasi")
                    }
                }
        }
    }

}
