/*
 * Clears a text field by passing an empty string to its change handler.
 */
package com.obrifen.cast.ui

internal class ClearFieldAction(private val onChange: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onChange.invoke("")
    }
}
