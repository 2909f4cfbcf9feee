package com.obrifen.cast.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/** Адаптивные размеры интерфейса: отступы, шрифты и высоты кнопок. */
internal data class UiScale(
    val compact: Boolean,
    val pagePad: Dp,
    val gap: Dp,
    val titleSp: TextUnit,
    val bodySp: TextUnit,
    val speakH: Dp,
    val btnH: Dp,
)
