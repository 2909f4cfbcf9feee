/*
 * Collects service.message with collectLatest and stores each string as statusMessage, retrying
 * compareAndSet so that fields other collectors changed meanwhile are kept.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

/**
 * Mirrors the service's latest message into the UI state.
 */
internal class MessageFlowCollector(
    private val service: CastService,
    private val model: CastViewModel,
) {
    suspend fun collect() {
        service.message.collectLatest { msg: String ->
            val flow = model._ui
            while (true) {
                val current = flow.value
                val updated = current.copy(statusMessage = msg)
                if (flow.compareAndSet(current, updated)) break
            }
        }
    }
}
