package com.qiuzhimeng.fotocube

import android.view.View
import app.widget.R
import app.widget.TodayWidgetUpdater
import backend.TodoBackend
import com.qiuzhimeng.fotocube.WidgetHost.app
import com.qiuzhimeng.fotocube.WidgetHost.channel
import com.qiuzhimeng.fotocube.WidgetHost.items
import com.qiuzhimeng.fotocube.WidgetHost.login
import com.qiuzhimeng.fotocube.WidgetHost.place
import com.qiuzhimeng.fotocube.WidgetHost.rows
import com.qiuzhimeng.fotocube.WidgetHost.tap
import com.qiuzhimeng.fotocube.WidgetHost.texts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CompletionTest {
    private lateinit var backend: TodoBackend
    private lateinit var list: View
    private lateinit var task: View

    @Before
    fun placeWidgets() {
        backend = TodoBackend("secret")
        val payload = JSONObject().put("listMore", 2).put("taskMore", 0)
            .put("listItems", items(2) { JSONObject().put("itemId", 10 + it).put("frameId", "F1").put("title", "Item $it") }
                .put(JSONObject().put("frameId", "F1").put("title", "No id")))
            .put("taskItems", items(1) { JSONObject().put("id", 7).put("frameId", "F2").put("title", "Dishes").put("finishTime", 1700000000L) }
                .put(JSONObject().put("id", 8).put("frameId", "F2").put("title", "Undated")))
        TodayWidgetUpdater.savePayload(app, payload.toString())
        list = place(TodayListWidgetProvider::class.java, R.layout.today_widget_list)
        task = place(TodayTaskWidgetProvider::class.java, R.layout.today_widget_task)
    }

    @After
    fun stopBackend() = backend.close()

    private fun takeQueue(): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return channel(activity).invokeMethod("today_widget", "takePendingCompletions") as String
    }

    private fun completions() = backend.completions.map { it.toString() }

    @Test
    fun listRowTapCompletesTheItemAndQueuesItOnce() {
        login("secret")
        tap(rows(list, R.id.today_widget_list_items)[0], TodayListWidgetProvider::class.java)
        assertEquals(listOf("""{"host":"www.todo-backend.example","path":"complete-item","frame_id":"F1","item_id":11}"""), completions())
        assertEquals(listOf("Item 2", "No id", "+1 more"), texts(list))
        assertEquals("""[{"frameId":"F1","taskId":11,"finishTime":0}]""", takeQueue())
        assertEquals("[]", takeQueue())
    }

    @Test
    fun taskRowTapAddsItsStatusWithTheFinishTime() {
        login("secret")
        tap(rows(task, R.id.today_widget_task_items)[0], TodayTaskWidgetProvider::class.java)
        assertEquals(listOf("""{"host":"www.todo-backend.example","path":"add_status","frame_id":"F2","task_id":7,"finish_time":1700000000}"""), completions())
        assertEquals(listOf("Undated"), texts(task))
        assertEquals("""[{"frameId":"F2","taskId":7,"finishTime":1700000000}]""", takeQueue())
    }

    @Test
    fun withoutATokenOrWithARefusedOneTheRowsStay() {
        tap(rows(list, R.id.today_widget_list_items)[0], TodayListWidgetProvider::class.java)
        tap(rows(task, R.id.today_widget_task_items)[0], TodayTaskWidgetProvider::class.java)
        val skipped = ShadowLog.getLogsForTag("TodayWidget").map { it.msg }
        assertTrue(skipped.toString(), skipped.containsAll(listOf("complete_list_item skipped: empty token", "add_status skipped: empty token")))
        login("expired")
        tap(rows(list, R.id.today_widget_list_items)[0], TodayListWidgetProvider::class.java)
        tap(rows(task, R.id.today_widget_task_items)[0], TodayTaskWidgetProvider::class.java)
        assertTrue(ShadowLog.getLogsForTag("TodayWidget").any { it.msg.endsWith("""body={"code":401,"msg":"token not accepted"}""") })
        assertEquals(emptyList<String>(), completions())
        assertEquals(listOf("Item 1", "Item 2", "No id", "+2 more"), texts(list))
        assertEquals(listOf("Dishes", "Undated"), texts(task))
        assertEquals("[]", takeQueue())
    }

    @Test
    fun rowsWithoutAnItemIdOrFinishTimeSendNothing() {
        login("secret")
        tap(rows(list, R.id.today_widget_list_items)[2], TodayListWidgetProvider::class.java)
        tap(rows(task, R.id.today_widget_task_items)[1], TodayTaskWidgetProvider::class.java)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("TodayWidget").map { it.msg })
        assertEquals(emptyList<String>(), completions())
        assertEquals("[]", takeQueue())
    }

    @Test
    fun devBaseUrlReachesThePreHost() {
        login("secret", env = "dev")
        tap(rows(list, R.id.today_widget_list_items)[1], TodayListWidgetProvider::class.java)
        assertEquals(listOf("pre.todo-backend.example"), backend.completions.map { it.getString("host") })
    }
}
