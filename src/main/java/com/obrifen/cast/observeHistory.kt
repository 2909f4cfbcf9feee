/*
 * Collects the service's history flow and pushes each emitted list into UI state through
 * applyHistoryEvents, suspending until the collection is cancelled.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

suspend fun CastViewModel.observeHistory(service: CastService) {
        service.history.collectLatest { applyHistoryEvents(it) }
    }
