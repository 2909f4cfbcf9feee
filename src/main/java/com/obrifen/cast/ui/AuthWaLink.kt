/*
 * Click handler that parses the purchase's waLink and opens it through an ACTION_VIEW intent,
 * letting the system pick the handling app.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obrifen.cast.data.CastMp3Api

internal class AuthWaLink(
    private val ctx: Context,
    private val purchase: CastMp3Api.Purchase,
) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(purchase.waLink)),
        )
    }
}
