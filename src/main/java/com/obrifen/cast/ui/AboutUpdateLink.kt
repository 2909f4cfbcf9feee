/*
 * Click handler that opens the state's updateApkUrl with an ACTION_VIEW intent, so the system
 * chooses which app handles the link.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obrifen.cast.data.CastUiState

internal class AboutUpdateLink(
    private val ctx: Context,
    private val state: CastUiState,
) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(state.updateApkUrl),
            ),
        )
    }
}
