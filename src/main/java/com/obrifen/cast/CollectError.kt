/*
 * Forwards each error value from the service to errorUpdate, which ignores nulls.
 */
package com.obrifen.cast

import com.obrifen.cast.service.CastService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CastViewModel.collectError(svc: CastService) {
    svc.error.collectLatest { errorUpdate(it) }
}
