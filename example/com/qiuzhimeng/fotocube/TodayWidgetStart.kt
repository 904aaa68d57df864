package com.qiuzhimeng.fotocube

import android.view.View
import app.widget.R
import backend.TodoBackend
import com.qiuzhimeng.fotocube.WidgetHost.app
import com.qiuzhimeng.fotocube.WidgetHost.channel
import com.qiuzhimeng.fotocube.WidgetHost.login
import com.qiuzhimeng.fotocube.WidgetHost.placeAll
import com.qiuzhimeng.fotocube.WidgetHost.rows
import com.qiuzhimeng.fotocube.WidgetHost.tap
import com.qiuzhimeng.fotocube.WidgetHost.texts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: Robolectric hosts the app; this does the launcher's and the Dart side's part through the real classes.
// Inputs are system properties: payload (a payload JSON file, required), token (blank: no token), env (flutter.base_url).
@RunWith(RobolectricTestRunner::class)
class TodayWidgetStart {
    private fun show(name: String, widget: View) {
        println("$name widget:")
        texts(widget) { "  ${app.resources.getResourceEntryName(it.id)}: ${it.text}" }.forEach(::println)
    }

    private fun tapFirstRow(widget: View, container: Int, provider: Class<out android.appwidget.AppWidgetProvider>) {
        val row = rows(widget, container).firstOrNull { it.id == R.id.today_widget_item_root }
        if (row == null) println("no row to tap in ${provider.simpleName}") else tap(row, provider)
    }

    @Test
    fun start() {
        val token = System.getProperty("token").orEmpty()
        TodoBackend(token).use { backend ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            login(token, System.getProperty("env"))
            channel(activity).invokeMethod("today_widget", "updateWidgets", File(System.getProperty("payload")).readText())
            val (calendar, list, task) = placeAll()
            show("calendar", calendar)
            show("list", list)
            show("task", task)

            tapFirstRow(list, R.id.today_widget_list_items, TodayListWidgetProvider::class.java)
            tapFirstRow(task, R.id.today_widget_task_items, TodayTaskWidgetProvider::class.java)
            println("backend recorded: ${backend.completions}")
            show("list", list)
            show("task", task)
            println("takePendingCompletions: ${channel(activity).invokeMethod("today_widget", "takePendingCompletions")}")

            calendar.performClick()
            val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            println("getLaunchTab: ${channel(opened).invokeMethod("today_widget", "getLaunchTab")}")
        }
    }
}
