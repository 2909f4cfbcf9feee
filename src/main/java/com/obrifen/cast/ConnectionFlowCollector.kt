/*
 * Collects service.connection with collectLatest and writes each state, plus a live-start
 * timestamp, into model._ui through a compare-and-set retry loop.
 */
package com.obrifen.cast

import com.obrifen.cast.data.CastConnectionState
import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

/**
 * Mirrors the service's connection state into the UI state, stamping the time the
 * connection went live.
 */
internal class ConnectionFlowCollector(
    private val service: CastService,
    private val model: CastViewModel,
) {
    suspend fun collect() {
        service.connection.collectLatest { newState: CastConnectionState ->
            val flow = model._ui
            while (true) {
                val current = flow.value
                // The stamp is set once, when LIVE arrives with a zero stamp. Repeated LIVE
                // emissions keep it, and any other state resets it to 0. For example, LIVE, LIVE,
                // then a non-LIVE state gives now, the same now, then 0.
                val started = when {
                    newState == CastConnectionState.LIVE && current.liveStartedAtMs == 0L ->
                        System.currentTimeMillis()
                    newState == CastConnectionState.LIVE -> current.liveStartedAtMs
                    else -> 0L
                }
                val updated = current.copy(
                    connection = newState,
                    liveStartedAtMs = started,
                )
                if (flow.compareAndSet(current, updated)) break
            }
        }
    }
}
