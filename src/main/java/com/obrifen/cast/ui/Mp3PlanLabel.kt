/*
 * Renders one plan option as a 12sp text line that joins the name, YouTube limit, MP3 limit and
 * price with middle dots.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obrifen.cast.data.CastMp3Api
import com.obrifen.cast.ui.theme.IrcText

// Plan butonu etiketi: ad, YouTube ve MP3 limitleri, fiyat.
internal class Mp3PlanLabel(
    private val plan: CastMp3Api.PlanOption,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // YT shows the larger of youtubeLimit and dailyLimit, so 20 and 30 give 30. toInt
        // truncates the price, so 49.9 prints as 49 TL.
        Text(
            text = "${plan.name} \u00B7 YT ${plan.youtubeLimit.coerceAtLeast(plan.dailyLimit)} \u00B7 MP3 ${plan.downloadLimit} \u00B7 ${plan.price.toInt()} TL",
            color = IrcText,
            fontSize = 12.sp,
        )
    }
}
