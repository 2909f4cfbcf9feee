/*
 * Shows a home-screen widget with a status line and a track line, both drawn from three values
 * kept in private SharedPreferences. push stores new values and redraws every placed instance at
 * once. The system's onUpdate redraws from whatever was stored last, so both paths render the same
 * state through buildViews. Tapping the widget opens MainActivity.
 */
package com.obrifen.cast.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.obrifen.cast.MainActivity
import com.obrifen.cast.R

/**
 * Виджет на рабочий стол. Состояние пушится через `push()`;
 * сам провайдер только рисует.
 */
class NowPlayingWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each id is redrawn from the stored state; if nothing was pushed yet, that means not live
        // and both texts blank.
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context))
        }
    }

    companion object {
        const val PREFS = "ircmedia_widget"
        const val KEY_LIVE = "live"
        const val KEY_TRACK = "track"
        const val KEY_STATUS = "status"

        fun push(context: Context, live: Boolean, track: String, status: String) {
            // apply() updates the in-memory preferences before writing to disk, so buildViews
            // below already reads the new values.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_LIVE, live)
                .putString(KEY_TRACK, track)
                .putString(KEY_STATUS, status)
                .apply()
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(
                ComponentName(context, NowPlayingWidgetProvider::class.java),
            )
            // With no widget placed the state is still saved, and a widget added later reads it
            // when onUpdate redraws it.
            if (ids.isEmpty()) return
            val views = buildViews(context)
            for (id in ids) mgr.updateAppWidget(id, views)
        }

        private fun buildViews(context: Context): RemoteViews {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val live = prefs.getBoolean(KEY_LIVE, false)
            val track = prefs.getString(KEY_TRACK, "") ?: ""
            val status = prefs.getString(KEY_STATUS, "") ?: ""
            val views = RemoteViews(context.packageName, R.layout.widget_now_playing)
            // Live overrides any stored status; otherwise a blank status falls back to the idle
            // string.
            views.setTextViewText(
                R.id.widget_status,
                if (live) context.getString(R.string.notification_live)
                else status.ifBlank { context.getString(R.string.widget_idle) },
            )
            views.setTextViewText(
                R.id.widget_track,
                track.ifBlank { context.getString(R.string.widget_no_track) },
            )
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for the activity
            // across redraws.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)
            return views
        }
    }
}
