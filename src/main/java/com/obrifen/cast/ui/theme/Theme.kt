/*
 * Holds the app's fixed dark palette as top-level Color constants. It also builds two gradient
 * brushes from them and a private Material 3 dark scheme that maps some of those colors to
 * Material roles. IRCMediaTheme installs that scheme for its content, so components that read
 * MaterialTheme.colorScheme get these values. The brushes and the unmapped constants are reached
 * only by direct reference.
 */
package com.obrifen.cast.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val IrcBg = Color(0xFF070A10)
val IrcBgMid = Color(0xFF0E1420)
val IrcCard = Color(0xFF121A27)
val IrcCardElevated = Color(0xFF1A2436)
val IrcBorder = Color(0xFF2A364C)
val IrcAccent = Color(0xFFFFB020)
val IrcAccentSoft = Color(0x33FFB020)
val IrcAccent2 = Color(0xFF3DD6F5)
val IrcText = Color(0xFFF5F7FB)
val IrcMuted = Color(0xFF8B97AB)
val IrcLive = Color(0xFFFF3B4A)
val IrcOk = Color(0xFF2ED47A)
val IrcWarn = Color(0xFFFFC857)

// Lowercase names some files import (own JVM getter names: they would clash with the Irc* ones).
@get:JvmName("ircAccentLc") val ircAccent = IrcAccent
@get:JvmName("ircAccentSoftLc") val ircAccentSoft = IrcAccentSoft
@get:JvmName("ircAccent2Lc") val ircAccent2 = IrcAccent2
@get:JvmName("ircTextLc") val ircText = IrcText
@get:JvmName("ircMutedLc") val ircMuted = IrcMuted
@get:JvmName("ircOkLc") val ircOk = IrcOk

/** Вертикальный gradient hero-секции. */
val IrcHeroBrush: Brush = Brush.verticalGradient(
    listOf(Color(0xFF152038), IrcBg, Color(0xFF0A1018)),
)

/** Линейный gradient для панелей. */
val IrcPanelBrush: Brush = Brush.linearGradient(
    listOf(Color(0xFF172033), Color(0xFF101826)),
)

/**
 * Only the roles listed here are set; every other role keeps the darkColorScheme default.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = IrcAccent,
    onPrimary = Color(0xFF14100A),
    secondary = IrcAccent2,
    background = IrcBg,
    onBackground = IrcText,
    surface = IrcCard,
    onSurface = IrcText,
    error = IrcLive,
    outline = IrcBorder,
)

@Composable
fun IRCMediaTheme(content: @Composable () -> Unit) {
    // The scheme is one shared value, so every call applies the same colors.
    MaterialTheme(colorScheme = scheme, content = content)
}
