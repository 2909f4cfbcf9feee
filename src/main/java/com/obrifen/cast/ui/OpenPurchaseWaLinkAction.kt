/*
 * Opens a purchase's waLink in whichever app handles it, through an ACTION_VIEW intent.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obrifen.cast.data.CastMp3Api

// Satin almanin WhatsApp linkini acar.
private class OpenPurchaseWaLinkAction(
    private val ctx: Context,
    private val purchase: CastMp3Api.Purchase,
) : () -> Unit {
    override fun invoke() {
        // waLink is parsed exactly as stored. If no activity handles the URI, startActivity throws
        // ActivityNotFoundException.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(purchase.waLink))
        )
    }
}
