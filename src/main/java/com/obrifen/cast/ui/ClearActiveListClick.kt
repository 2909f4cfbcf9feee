/*
 * Clears the active list via the view model, then shows a fixed toast; as a () -> Unit it serves
 * directly as onClick.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast
import com.obrifen.cast.CastViewModel

/** Aktif listeyi boşalt — tarama kuyruğuna dönülür. */
internal class ClearActiveListClick(
    private val actions: CastViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        actions.clearActiveLiteList()
        Toast.makeText(context, "Tarama kuyrugu (listesiz)", Toast.LENGTH_SHORT).show()
    }
}
