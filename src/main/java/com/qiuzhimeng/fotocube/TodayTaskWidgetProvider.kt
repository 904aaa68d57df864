package com.qiuzhimeng.fotocube

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.TodayWidgetUpdater

class TodayTaskWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, TodayWidgetUpdater.buildTaskViews(context))
        }
    }

    // A task row's tap arrives here; the post runs off the main thread, so the broadcast is kept alive with goAsync().
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.qiuzhimeng.fotocube.action.COMPLETE_TODAY_TASK") {
            TodayWidgetUpdater.onCompleteTask(context, intent, goAsync())
        } else {
            super.onReceive(context, intent)
        }
    }
}
