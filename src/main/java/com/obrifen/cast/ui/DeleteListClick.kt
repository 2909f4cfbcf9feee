/*
 * Deletes the list by id through the view model, then toasts a fixed confirmation; only the id of
 * the captured list is used.
 */
package com.obrifen.cast.ui

import android.content.Context
import android.widget.Toast
import com.obrifen.cast.CastViewModel
import com.obrifen.cast.data.MusicLiteList

internal class DeleteListClick(
    private val actions: CastViewModel,
    private val list: MusicLiteList,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        actions.deleteLiteList(list.id)
        Toast.makeText(context, "Liste silindi — sarkilar taramaya dondu", Toast.LENGTH_SHORT).show()
    }
}
