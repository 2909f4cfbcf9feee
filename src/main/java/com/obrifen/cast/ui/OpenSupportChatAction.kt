/*
 * Opens the support chat through an ACTION_VIEW intent. The URL comes from state.supportWa, or a
 * built-in link when that value is blank.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obrifen.cast.data.CastUiState

// WhatsApp destek sohbetini acar; state'te link yoksa varsayilan link kullanilir.
internal class OpenSupportChatAction(
    private val state: CastUiState,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val wa = state.supportWa
        // isBlank treats empty and whitespace-only values as missing. Any other value is passed on
        // unchanged.
        val url =
            if (wa.isBlank()) {
                "https://wa.me/900000000000?text=Merhaba%20SampleCo%20destek"
            } else {
                wa
            }
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        )
    }
}
