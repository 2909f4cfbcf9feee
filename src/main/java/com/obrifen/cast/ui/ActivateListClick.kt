/*
 * Row click handler: activates the list by id in the view model, then toasts a message built from
 * its name and count.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicLiteList

/** Liste satırı tıklaması — listeyi etkinleştir. */
internal class ActivateListClick(
    private val actions: CastViewModel,
    private val list: MusicLiteList,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        actions.activateLiteList(list.id)
        // Count 0 picks the empty hint; count 3 on "Yol" gives "Yol caliyor (3)".
        val msg = list.name + if (list.count == 0)
            " bos — taramadan tasi"
        else
            " caliyor (" + list.count + ")"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
