/*
 * Draws the five items of a bottom navigation bar inside a Row, and binds all of them to one
 * shared tab index. Each item counts as selected when tab.intValue equals its fixed position, from
 * 0 to 4. Clicking an item writes that position back, so the caller that owns the MutableIntState
 * recomposes with the new tab. Every label is drawn through NavLbl. Most labels switch to a
 * shorter text when navNarrow is true, but the third one follows the connection state instead.
 */
package com.obrifen.cast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.data.CastUiState
import com.obrifen.cast.ui.theme.ircAccent
import com.obrifen.cast.ui.theme.ircAccentSoft
import com.obrifen.cast.ui.theme.ircMuted

@Composable
internal fun RowScope.CastAppRootNavBar(
    tab: MutableIntState,
    navNarrow: Boolean,
    state: CastUiState
) {
    // One color set is built on each composition and shared by all five items, so their accent and
    // muted colors always match.
    val navColors = NavigationBarItemDefaults.colors(
        selectedIconColor = ircAccent,
        selectedTextColor = ircAccent,
        indicatorColor = ircAccentSoft,
        unselectedIconColor = ircMuted,
        unselectedTextColor = ircMuted
    )
    // This is position 0. Its label text is nav.studio when navNarrow is true and nav.home
    // otherwise. A tab value outside 0 to 4 leaves every item unselected.
    NavigationBarItem(
        selected = tab.intValue == 0,
        onClick = { tab.intValue = 0 },
        icon = { Icon(Icons.Filled.Mic, contentDescription = null) },
        label = {
            NavLbl(navNarrow, if (navNarrow) "nav.studio" else "nav.home")
        },
        alwaysShowLabel = true,
        colors = navColors
    )
    // Position 1 is labelled nav.tracks on narrow bars and nav.library otherwise.
    NavigationBarItem(
        selected = tab.intValue == 1,
        onClick = { tab.intValue = 1 },
        icon = { Icon(Icons.Filled.AudioFile, contentDescription = null) },
        label = {
            NavLbl(navNarrow, if (navNarrow) "nav.tracks" else "nav.library")
        },
        alwaysShowLabel = true,
        colors = navColors
    )
    // This label follows the LIVE state, not navNarrow, so it switches with the live status at
    // either width.
    NavigationBarItem(
        selected = tab.intValue == 2,
        onClick = { tab.intValue = 2 },
        icon = { Icon(Icons.Filled.Wifi, contentDescription = null) },
        label = {
            NavLbl(
                navNarrow,
                if (state.connection == CastConnectionState.LIVE) "nav.live" else "nav.server_key"
            )
        },
        alwaysShowLabel = true,
        colors = navColors
    )
    // Position 3 shows nav.sfx on narrow bars instead of nav.effects.
    NavigationBarItem(
        selected = tab.intValue == 3,
        onClick = { tab.intValue = 3 },
        icon = { Icon(Icons.Filled.TheaterComedy, contentDescription = null) },
        label = {
            NavLbl(navNarrow, if (navNarrow) "nav.sfx" else "nav.effects")
        },
        alwaysShowLabel = true,
        colors = navColors
    )
    // Position 4 is the last item, and narrow bars label it nav.settings_short.
    NavigationBarItem(
        selected = tab.intValue == 4,
        onClick = { tab.intValue = 4 },
        icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
        label = {
            NavLbl(
                navNarrow,
                if (navNarrow) "nav.settings_short" else "nav.settings"
            )
        },
        alwaysShowLabel = true,
        colors = navColors
    )
}

// Single-line label, slightly smaller on narrow navigation bars.
@Composable
internal fun NavLbl(narrow: Boolean, text: String) {
    // Wrapping is off and overflow clips, so a label wider than its item is cut off on one line
    // rather than making the bar taller. Narrow bars use 10 sp text on a 12 sp line, and wide bars
    // use 11 on 13.
    Text(
        text = text,
        fontSize = if (narrow) 10.sp else 11.sp,
        textAlign = TextAlign.Center,
        lineHeight = if (narrow) 12.sp else 13.sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1
    )
}
