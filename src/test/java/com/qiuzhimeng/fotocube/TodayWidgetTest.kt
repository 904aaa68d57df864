package com.qiuzhimeng.fotocube

import android.view.View
import app.widget.R
import app.widget.TodayWidgetUpdater
import com.qiuzhimeng.fotocube.WidgetHost.app
import com.qiuzhimeng.fotocube.WidgetHost.channel
import com.qiuzhimeng.fotocube.WidgetHost.items
import com.qiuzhimeng.fotocube.WidgetHost.place
import com.qiuzhimeng.fotocube.WidgetHost.placeAll
import com.qiuzhimeng.fotocube.WidgetHost.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayWidgetTest {
    private fun save(payload: JSONObject) = TodayWidgetUpdater.savePayload(app, payload.toString())

    @Test
    fun calendarWidgetShowsSixRowsAndTheMoreCount() {
        save(JSONObject().put("calendarMore", 3)
            .put("calendarItems", items(8) { JSONObject().put("title", "Event $it").put("subtitle", "$it:00") }))
        val widget = place(TodayCalendarWidgetProvider::class.java, R.layout.today_widget_calendar)
        assertEquals((1..6).flatMap { listOf("Event $it", "$it:00") } + "+3 more", texts(widget))
    }

    @Test
    fun listWidgetShowsTitleAndSixRowsAndHidesAZeroMoreCount() {
        save(JSONObject().put("listTitle", "Groceries").put("listItems", items(7) { JSONObject().put("title", "Item $it") }))
        val widget = place(TodayListWidgetProvider::class.java, R.layout.today_widget_list)
        assertEquals(listOf("Groceries") + (1..6).map { "Item $it" }, texts(widget))
        assertEquals(View.INVISIBLE, widget.findViewById<View>(R.id.today_widget_list_more)!!.visibility)
    }

    @Test
    fun taskWidgetShowsMemberCountTwoRowsAndScoreBadges() {
        save(JSONObject().put("taskMemberName", " Ann").put("taskCount", "1/3").put("taskMore", 1)
            .put("taskItems", items(3) { JSONObject().put("id", it).put("title", "Task $it").put("subtitle", "Chore").put("score", it - 1) }))
        val widget = place(TodayTaskWidgetProvider::class.java, R.layout.today_widget_task)
        // The first row's score is 0: its badge is gone; the second shows +1.
        assertEquals(listOf("A", " Ann", "1/3", "Task 1", "Chore", "Task 2", "Chore", "+1", "+1 more"), texts(widget))
    }

    @Test
    fun emptyListsShowEachWidgetsTextForTheStatus() {
        val expected = mapOf(
            "ready" to listOf("Nothing on the calendar today", "Nothing left to do", "No tasks for today"),
            "loggedOut" to List(3) { "Log in to the app to see today" },
            "unbound" to List(3) { "Bind a frame in the app to see today" },
        )
        val placed = placeAll()
        for ((status, shown) in expected) {
            save(JSONObject().put("status", status))
            TodayWidgetUpdater.refreshAll(app)
            assertEquals(status, shown, placed.map { texts(it).single() })
        }
    }

    @Test
    fun payloadThatIsNotJsonShowsTheReadyDefault() {
        TodayWidgetUpdater.savePayload(app, "{not json")
        assertEquals(listOf("Nothing on the calendar today", "Nothing left to do", "No tasks for today"), placeAll().map { texts(it).single() })
    }

    @Test
    fun memberInitialIsOneWholeCharacterAndABlankNameHidesIt() {
        val widget = place(TodayTaskWidgetProvider::class.java, R.layout.today_widget_task)
        for ((name, shown) in listOf("\uD83D\uDE00 Bo" to listOf("\uD83D\uDE00", "\uD83D\uDE00 Bo"), "  " to emptyList())) {
            save(JSONObject().put("taskMemberName", name).put("status", "unbound"))
            TodayWidgetUpdater.refreshAll(app)
            assertEquals(shown + "Bind a frame in the app to see today", texts(widget))
        }
    }

    @Test
    fun updateWidgetsOnTheChannelRedrawsEveryPlacedWidget() {
        val placed = placeAll()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val payload = JSONObject().put("listTitle", "Home")
            .put("calendarItems", items(1) { JSONObject().put("title", "Dentist") })
            .put("listItems", items(1) { JSONObject().put("title", "Milk") })
            .put("taskItems", items(1) { JSONObject().put("title", "Dishes") })
        channel(activity).invokeMethod("today_widget", "updateWidgets", payload.toString())
        assertEquals(listOf(listOf("Dentist"), listOf("Home", "Milk"), listOf("Dishes")), placed.map { texts(it) })
    }

    @Test
    fun aWidgetTapOpensTheAppOnThatWidgetsTab() {
        val plain = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(channel(plain.get()).invokeMethod("today_widget", "getLaunchTab"))
        val (calendar, list, task) = placeAll()
        task.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertEquals(1, channel(activity).invokeMethod("today_widget", "getLaunchTab"))
        // A tap while the app is open reaches the running activity with the newer tab.
        list.performClick()
        plain.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(4, channel(plain.get()).invokeMethod("today_widget", "getLaunchTab"))
        calendar.performClick()
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("calendar_tab", -1))
    }
}
