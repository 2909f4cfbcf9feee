package com.obrifen.cast

/**
 * Copies each emitted string into the UI state's error field.
 */
internal class StringStateCollector(
    private val model: CastViewModel,
) {
    suspend fun collect(e: String) {
        val flow = model._ui
        // Retry until the swap lands, so only the error changes and concurrent edits survive.
        while (true) {
            val current = flow.value
            val updated = current.copy(error = e)
            if (flow.compareAndSet(current, updated)) break
        }
    }
}
