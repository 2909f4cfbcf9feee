/*
 * Replaces the UI state's connection history with the given list as a whole.
 */
package com.obrifen.cast

import com.obrifen.cast.data.ConnectionEvent
import kotlinx.coroutines.flow.update

fun CastViewModel.applyHistoryEvents(list: List<ConnectionEvent>) { _ui.update { it.copy(connectionHistory = list) } }
