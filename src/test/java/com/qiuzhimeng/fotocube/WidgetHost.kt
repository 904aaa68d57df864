package com.qiuzhimeng.fotocube

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.widget.R
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

// What a launcher and the app's Dart side do, through Robolectric's app-widget host.
object WidgetHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    fun place(provider: Class<out AppWidgetProvider>, layout: Int): View =
        widgets.getViewFor(widgets.createWidget(provider, layout))

    fun placeAll() = listOf(
        place(TodayCalendarWidgetProvider::class.java, R.layout.today_widget_calendar),
        place(TodayListWidgetProvider::class.java, R.layout.today_widget_list),
        place(TodayTaskWidgetProvider::class.java, R.layout.today_widget_task),
    )

    // The views that a person sees: visible TextViews with text, in order, each as show gives it.
    fun texts(view: View, show: (TextView) -> String = { it.text.toString() }): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> if (view.text.isEmpty()) emptyList() else listOf(show(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), show) }
        else -> emptyList()
    }

    fun rows(widget: View, container: Int): List<View> =
        widget.findViewById<ViewGroup>(container)!!.let { items -> (0 until items.childCount).map { items.getChildAt(it) } }

    // A tap on a row: delivers its broadcast and waits for the work that the provider started to end.
    fun tap(row: View, provider: Class<out AppWidgetProvider>) {
        row.findViewById<View>(R.id.today_widget_item_root)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.first { provider.isInstance(it) }
        val pending = shadowOf(receiver).originalPendingResult
        Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The Dart side's end of the activity's method channels.
    fun channel(activity: MainActivity) = activity.flutterEngine!!.dartExecutor.binaryMessenger

    fun login(token: String, env: String? = null) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.token", token).apply { if (env != null) putString("flutter.base_url", env) }.apply()
    }

    fun items(count: Int, make: (Int) -> JSONObject) = JSONArray().apply { for (i in 1..count) put(make(i)) }
}
