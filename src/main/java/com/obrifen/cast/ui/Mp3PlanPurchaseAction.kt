package com.obrifen.cast.ui

import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.CastMp3Api

// MP3 plan satin alma tiklamasini plan bazinda isler.
internal class Mp3PlanPurchaseAction(
    private val actions: CastViewModel,
    private val plan: CastMp3Api.PlanOption,
) : () -> Unit {
    override fun invoke() {
        // Uses this plan's slug as is, without the blank fallback used elsewhere.
        actions.mp3StartPurchase(plan.slug)
    }
}
