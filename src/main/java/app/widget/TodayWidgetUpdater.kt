/*
 * Turns a JSON snapshot kept in the "today_widget" preferences into RemoteViews for three
 * home-screen widgets (calendar, list and tasks), and handles row taps that mark list items and
 * tasks complete. savePayload stores the snapshot. Each build method reads it back through
 * loadPayload, fills rows with fillItems and returns the views, which refreshAll and updateWidgets
 * push to every placed instance. A tapped list or task row broadcasts an intent;
 * onCompleteListItem or onCompleteTask posts it to the server on a background thread. On success
 * it queues the completion for takePendingCompletions, drops the row from the snapshot and redraws
 * that widget.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.qiuzhimeng.fotocube.MainActivity
import com.qiuzhimeng.fotocube.TodayCalendarWidgetProvider
import com.qiuzhimeng.fotocube.TodayListWidgetProvider
import com.qiuzhimeng.fotocube.TodayTaskWidgetProvider
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object TodayWidgetUpdater {
    /**
     * Fallback snapshot with status "ready", empty item arrays, blank texts and zero "more"
     * counts, so each widget shows only its own empty message.
     */
    private fun defaultPayload(context: Context): JSONObject {
        return JSONObject()
            .put("status", "ready")
            .put("calendarItems", JSONArray())
            .put("listItems", JSONArray())
            .put("taskItems", JSONArray())
            .put("listTitle", "")
            .put("taskMemberInitial", "")
            .put("taskMemberName", "")
            .put("taskCount", "")
            .put("calendarMore", 0)
            .put("listMore", 0)
            .put("taskMore", 0)
    }

    /**
     * A missing, blank or unparsable stored value falls back to defaultPayload, so the build
     * methods always get an object with the expected keys.
     */
    private fun loadPayload(context: Context): JSONObject {
        val raw = context.getSharedPreferences("today_widget", Context.MODE_PRIVATE)
            .getString("payload", null)
        if (raw.isNullOrBlank()) return defaultPayload(context)
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            defaultPayload(context)
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * loadPayload right after this call already sees the new JSON.
     */
    @Synchronized
    fun savePayload(context: Context, json: String) {
        context.getSharedPreferences("today_widget", Context.MODE_PRIVATE)
            .edit()
            .putString("payload", json)
            .apply()
    }

    /**
     * Takes the first code point rather than the first char, so a leading character outside the
     * basic plane is not cut in half; " Ann" gives "A" and a blank name gives "".
     */
    private fun firstChar(value: String): String {
        val text = value.trim()
        return if (text.isEmpty()) "" else String(Character.toChars(text.codePointAt(0)))
    }

    /**
     * Intent that opens MainActivity with "calendar_tab" set to the tab. The build methods use tab
     * 0 for calendar, 1 for tasks and 4 for the list.
     */
    private fun createOpenAppIntent(context: Context, tab: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP brings an
            // existing MainActivity to the front instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("from_today_widget", true)
            putExtra("calendar_tab", tab)
        }
        // The request code is 1001 + tab (1001, 1002, 1005), so the three widgets get separate
        // PendingIntents. Extras are not part of PendingIntent equality, so with one code,
        // FLAG_UPDATE_CURRENT would overwrite the other widgets' tab extra.
        return PendingIntent.getActivity(
            context,
            1001 + tab,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Only "loggedOut" and "unbound" get their own messages; "ready" and any other value use the
     * widget's own empty text. The result is shown only when the item list is empty.
     */
    private fun statusText(context: Context, status: String, readyRes: Int): String {
        return when (status) {
            "loggedOut" -> context.getString(R.string.today_widget_logged_out)
            "unbound" -> context.getString(R.string.today_widget_unbound)
            else -> context.getString(readyRes)
        }
    }

    /**
     * Broadcast to the list provider carrying the row's item id and frame id, which
     * onCompleteListItem reads back.
     */
    private fun createListCompleteIntent(context: Context, item: JSONObject, index: Int): PendingIntent {
        val intent = Intent(context, TodayListWidgetProvider::class.java).apply {
            action = "com.qiuzhimeng.fotocube.action.COMPLETE_TODAY_LIST_ITEM"
            putExtra("item_id", item.optInt("itemId"))
            putExtra("frame_id", item.optString("frameId"))
        }
        // Request code 3000 + itemId keeps each row's PendingIntent distinct so its extras are not
        // replaced by another row's. If "itemId" is absent, optInt returns the row index, so row 2
        // gets 3002.
        return PendingIntent.getBroadcast(
            context,
            3000 + item.optInt("itemId", index),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Like createListCompleteIntent, but also carries finishTime, which onCompleteTask requires to
     * be positive.
     */
    private fun createTaskCompleteIntent(context: Context, item: JSONObject, index: Int): PendingIntent {
        val intent = Intent(context, TodayTaskWidgetProvider::class.java).apply {
            action = "com.qiuzhimeng.fotocube.action.COMPLETE_TODAY_TASK"
            putExtra("task_id", item.optInt("id"))
            putExtra("frame_id", item.optString("frameId"))
            putExtra("finish_time", item.optLong("finishTime"))
        }
        // Same scheme as the list rows with base 2000 and the "id" field; a task with id 15 gets
        // code 2015.
        return PendingIntent.getBroadcast(
            context,
            2000 + item.optInt("id", index),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Renders up to maxItems rows of items into containerId. With no rows to show, it adds a
     * single empty-state view with emptyText instead.
     */
    private fun fillItems(
        context: Context,
        views: RemoteViews,
        containerId: Int,
        items: JSONArray,
        itemLayout: Int,
        maxItems: Int,
        showSubtitle: Boolean,
        emptyText: String,
    ) {
        // Clears rows from any earlier fill, so building again does not append duplicates to the
        // container.
        views.removeAllViews(containerId)
        // Caps the row count; 9 items with maxItems 6 give 6 rows, and the caller's separate
        // "more" count covers the rest.
        val count = min(items.length(), maxItems)
        if (count == 0) {
            val empty = RemoteViews(context.packageName, R.layout.today_widget_empty)
            empty.setTextViewText(R.id.today_widget_empty_text, emptyText)
            views.addView(containerId, empty)
            return
        }
        for (i in 0 until count) {
            // A non-object entry is skipped but still uses up one of the count slots.
            val item = items.optJSONObject(i) ?: continue
            val row = RemoteViews(context.packageName, itemLayout)
            row.setTextViewText(R.id.today_widget_item_title, item.optString("title"))
            if (showSubtitle) {
                row.setTextViewText(R.id.today_widget_item_subtitle, item.optString("subtitle"))
            }
            // The layout id picks the tap action: task rows complete a task, list rows complete a
            // list item, and calendar rows get no row action.
            if (itemLayout == R.layout.today_widget_task_item) {
                row.setOnClickPendingIntent(R.id.today_widget_item_root, createTaskCompleteIntent(context, item, i))
                // A positive score shows as "+5" for 5; zero, a negative number or a missing field
                // hides the badge with GONE so it takes no space.
                val score = item.optInt("score", 0)
                if (score > 0) {
                    row.setViewVisibility(R.id.today_widget_score_layout, View.VISIBLE)
                    row.setTextViewText(R.id.today_widget_score_text, "+$score")
                } else {
                    row.setViewVisibility(R.id.today_widget_score_layout, View.GONE)
                }
            } else if (itemLayout == R.layout.today_widget_list_item) {
                row.setOnClickPendingIntent(R.id.today_widget_item_root, createListCompleteIntent(context, item, i))
            }
            views.addView(containerId, row)
        }
    }

    /**
     * Calendar widget: up to 6 rows with subtitles, tapping the widget opens tab 0.
     */
    fun buildCalendarViews(context: Context): RemoteViews {
        val payload = loadPayload(context)
        val views = RemoteViews(context.packageName, R.layout.today_widget_calendar)
        // The root click opens the app; row clicks set in fillItems apply only to task and list
        // rows.
        views.setOnClickPendingIntent(R.id.today_widget_calendar_root, createOpenAppIntent(context, 0))
        val items = payload.optJSONArray("calendarItems") ?: JSONArray()
        val status = payload.optString("status", "ready")
        fillItems(
            context = context,
            views = views,
            containerId = R.id.today_widget_calendar_items,
            items = items,
            itemLayout = R.layout.today_widget_calendar_item,
            maxItems = 6,
            showSubtitle = true,
            emptyText = statusText(context, status, R.string.today_widget_empty),
        )
        // calendarMore comes from the snapshot, not from counting hidden rows. A value of 3 shows
        // the formatted "more" string with 3.
        val more = payload.optInt("calendarMore", 0)
        views.setTextViewText(
            R.id.today_widget_calendar_more,
            if (more > 0) context.getString(R.string.today_widget_more, more) else "",
        )
        // INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when
        // the count drops to 0.
        views.setViewVisibility(R.id.today_widget_calendar_more, if (more > 0) View.VISIBLE else View.INVISIBLE)
        return views
    }

    /**
     * List widget: a title from "listTitle" plus up to 6 rows without subtitles, and tapping the
     * widget opens tab 4.
     */
    fun buildListViews(context: Context): RemoteViews {
        val payload = loadPayload(context)
        val views = RemoteViews(context.packageName, R.layout.today_widget_list)
        // Tab 4 also gives this widget request code 1005 in createOpenAppIntent.
        views.setOnClickPendingIntent(R.id.today_widget_list_root, createOpenAppIntent(context, 4))
        views.setTextViewText(R.id.today_widget_list_title, payload.optString("listTitle", ""))
        val items = payload.optJSONArray("listItems") ?: JSONArray()
        val status = payload.optString("status", "ready")
        fillItems(
            context = context,
            views = views,
            containerId = R.id.today_widget_list_items,
            items = items,
            itemLayout = R.layout.today_widget_list_item,
            maxItems = 6,
            showSubtitle = false,
            emptyText = statusText(context, status, R.string.today_widget_list_empty),
        )
        val more = payload.optInt("listMore", 0)
        views.setTextViewText(
            R.id.today_widget_list_more,
            if (more > 0) context.getString(R.string.today_widget_more, more) else "",
        )
        views.setViewVisibility(R.id.today_widget_list_more, if (more > 0) View.VISIBLE else View.INVISIBLE)
        return views
    }

    /**
     * Task widget: a member header, a count text and only 2 task rows with subtitles, and tapping
     * the widget opens tab 1.
     */
    fun buildTaskViews(context: Context): RemoteViews {
        val payload = loadPayload(context)
        val views = RemoteViews(context.packageName, R.layout.today_widget_task)
        views.setOnClickPendingIntent(R.id.today_widget_task_root, createOpenAppIntent(context, 1))
        val member = payload.optString("taskMemberName", "")
        // A blank or missing member name hides both the initial and the name with GONE, so the
        // header collapses.
        val hasMember = member.isNotBlank()
        views.setViewVisibility(R.id.today_widget_task_member_initial, if (hasMember) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.today_widget_task_member_name, if (hasMember) View.VISIBLE else View.GONE)
        // For "Mia" the initial view shows "M"; without a member it is set to "" as well as
        // hidden.
        views.setTextViewText(R.id.today_widget_task_member_initial, if (hasMember) firstChar(member) else "")
        views.setTextViewText(R.id.today_widget_task_member_name, member)
        views.setTextViewText(R.id.today_widget_task_count, payload.optString("taskCount", ""))
        val items = payload.optJSONArray("taskItems") ?: JSONArray()
        val status = payload.optString("status", "ready")
        fillItems(
            context = context,
            views = views,
            containerId = R.id.today_widget_task_items,
            items = items,
            itemLayout = R.layout.today_widget_task_item,
            maxItems = 2,
            showSubtitle = true,
            emptyText = statusText(context, status, R.string.today_widget_task_empty),
        )
        // Same "more" handling as the calendar; removeTaskItem lowers this count by one after each
        // completion.
        val more = payload.optInt("taskMore", 0)
        views.setTextViewText(
            R.id.today_widget_task_more,
            if (more > 0) context.getString(R.string.today_widget_more, more) else "",
        )
        views.setViewVisibility(R.id.today_widget_task_more, if (more > 0) View.VISIBLE else View.INVISIBLE)
        return views
    }

    /**
     * Redraws every placed instance of the three widget types from the current snapshot; each type
     * with no placed widgets is skipped.
     */
    fun refreshAll(context: Context) {
        updateWidgets(context, TodayCalendarWidgetProvider::class.java) { buildCalendarViews(context) }
        updateWidgets(context, TodayListWidgetProvider::class.java) { buildListViews(context) }
        updateWidgets(context, TodayTaskWidgetProvider::class.java) { buildTaskViews(context) }
    }

    /**
     * Looks up the widget ids registered for provider and sends each one fresh views.
     */
    private fun updateWidgets(
        context: Context,
        provider: Class<*>,
        viewsSupplier: () -> RemoteViews,
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
        for (id in ids) {
            // The supplier runs once per id, so each instance gets its own RemoteViews built from
            // a fresh read of the snapshot.
            appWidgetManager.updateAppWidget(id, viewsSupplier())
        }
    }

    /**
     * Builds the list completion request body; postAndCheck then adds the device fields to this
     * same object before sending it.
     */
    private fun postCompleteListItem(context: Context, frameId: String, itemId: Int): Boolean {
        val payload = JSONObject()
            .put("frame_id", frameId)
            .put("item_id", itemId)
        return postAndCheck(
            context = context,
            path = "/v2/todo-item/complete-item",
            json = payload,
            tag = "complete_list_item",
        )
    }

    // Adds the device fields to json and posts it; true only for a 2xx reply whose body has code 0.
    private fun postAndCheck(
        context: Context,
        path: String,
        json: JSONObject,
        tag: String,
    ): Boolean {
        // Stays false unless the server replies 2xx with code 0, so timeouts and errors all report
        // failure.
        var ok = false
        val authPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Without a stored token the call returns false before any network use, so nothing is
        // queued and the row stays on the widget.
        val token = authPrefs.getString("flutter.token", "").orEmpty()
        if (token.isBlank()) {
            Log.w("TodayWidget", "$tag skipped: empty token")
            return false
        }

        // Only the exact value "dev" selects the pre host; a missing entry defaults to "prod", and
        // any other value selects the main host.
        val env = authPrefs.getString("flutter.base_url", "prod").orEmpty()
        val baseUrl = if (env == "dev") "https://pre.todo-backend.example" else "https://www.todo-backend.example"
        // put mutates the caller's JSONObject, adding the device model, brand, locale language,
        // SDK level, time zone id and fixed fields to it.
        json
            .put("model", Build.MODEL ?: "")
            .put("brand", Build.BRAND ?: "")
            .put("language", context.resources.configuration.locales[0]?.language ?: "en")
            .put("sys_ver", Build.VERSION.SDK_INT)
            .put("version", "0")
            .put("channel", "googleplay")
            .put("type", "2")
            .put("did", "")
            .put("c_Tz", java.util.TimeZone.getDefault().id)

        // Both timeouts are 30 seconds; the calling thread blocks up to that long while the
        // broadcast stays open.
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", token)
        }
        try {
            Log.d("TodayWidget", "$tag request url=$baseUrl$path body=$json")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(json.toString()) }
            val code = connection.responseCode
            // A 2xx body comes from inputStream. Otherwise errorStream may be null, which yields
            // an empty body instead of a null.
            val body = if (code in 200..299) {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            } else {
                connection.errorStream?.let { stream ->
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                }.orEmpty()
            }
            Log.d("TodayWidget", "$tag response http=$code body=$body")
            // Only 2xx bodies are parsed. A non-JSON body throws, is caught below and leaves ok
            // false. A body without "code" reads as -1, which also fails.
            if (code in 200..299) {
                val businessCode = JSONObject(body).optInt("code", -1)
                ok = businessCode == 0
            }
        } catch (e: Exception) {
            Log.w("TodayWidget", "$tag failed", e)
        } finally {
            connection.disconnect()
        }
        return ok
    }

    /**
     * Handles the list row broadcast. pendingResult keeps the broadcast alive until finish(),
     * which every path below must call exactly once.
     */
    fun onCompleteListItem(context: Context, intent: Intent, pendingResult: BroadcastReceiver.PendingResult) {
        val itemId = intent.getIntExtra("item_id", 0)
        val frameId = intent.getStringExtra("frame_id")
        // A missing item_id reads as 0 and a missing frame_id as null; either ends the broadcast
        // without a request.
        if (itemId <= 0 || frameId.isNullOrBlank()) {
            pendingResult.finish()
            return
        }
        // The network call runs on a new thread because the receiver is called on the main thread,
        // where network access is not allowed.
        Thread {
            try {
                // The completion is queued and the row removed only after the server confirms, so
                // a failed post leaves the widget unchanged.
                if (postCompleteListItem(context, frameId, itemId)) {
                    appendPendingCompletion(context, frameId, itemId, 0)
                    removeListItem(context, itemId)
                }
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    /**
     * Handles the task row broadcast with the same lifecycle as onCompleteListItem, plus a
     * required finish time.
     */
    fun onCompleteTask(context: Context, intent: Intent, pendingResult: BroadcastReceiver.PendingResult) {
        val taskId = intent.getIntExtra("task_id", 0)
        val frameId = intent.getStringExtra("frame_id")
        val finishTime = intent.getLongExtra("finish_time", 0)
        // All three extras must be valid; a missing finish_time reads as 0 and stops the request.
        if (taskId <= 0 || frameId.isNullOrBlank() || finishTime <= 0) {
            pendingResult.finish()
            return
        }
        Thread {
            try {
                // On success the task is queued with its finish time and dropped from the
                // snapshot; on failure nothing changes.
                if (postAddStatus(context, frameId, taskId, finishTime)) {
                    appendPendingCompletion(context, frameId, taskId, finishTime)
                    removeTaskItem(context, taskId)
                }
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    /**
     * Posts to /api/add_status with the same token check, host choice, device fields and success
     * rule as postAndCheck.
     */
    private fun postAddStatus(context: Context, frameId: String, taskId: Int, finishTime: Long): Boolean {
        val authPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val token = authPrefs.getString("flutter.token", "").orEmpty()
        if (token.isBlank()) {
            Log.w("TodayWidget", "add_status skipped: empty token")
            return false
        }
        val env = authPrefs.getString("flutter.base_url", "prod").orEmpty()
        val baseUrl = if (env == "dev") "https://pre.todo-backend.example" else "https://www.todo-backend.example"
        // The body's "status" is an array of [frameId, taskId, finishTime] triples; here it holds
        // one, e.g. ["f1", 7, 123] gives {"status":[["f1",7,123]], …}.
        val item = JSONArray().put(frameId).put(taskId).put(finishTime)
        val json = JSONObject()
            .put("status", JSONArray().put(item))
            .put("model", Build.MODEL ?: "")
            .put("brand", Build.BRAND ?: "")
            .put("language", context.resources.configuration.locales[0]?.language ?: "en")
            .put("sys_ver", Build.VERSION.SDK_INT)
            .put("version", "0")
            .put("channel", "googleplay")
            .put("type", "2")
            .put("did", "")
            .put("c_Tz", java.util.TimeZone.getDefault().id)

        val connection = (URL("$baseUrl/api/add_status").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", token)
        }
        // Set only by a 2xx reply whose JSON code is 0; exceptions keep it false.
        var ok = false
        try {
            Log.d("TodayWidget", "add_status request url=$baseUrl/api/add_status body=$json")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(json.toString()) }
            val code = connection.responseCode
            val body = if (code in 200..299) {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            } else {
                connection.errorStream?.let { stream ->
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                }.orEmpty()
            }
            Log.d("TodayWidget", "add_status response http=$code body=$body")
            if (code in 200..299) {
                // A body of {"code":0} counts as success; any other code, or no code, does not.
                val businessCode = JSONObject(body).optInt("code", -1)
                ok = businessCode == 0
            }
        } catch (e: Exception) {
            Log.w("TodayWidget", "add_status failed", e)
        } finally {
            connection.disconnect()
        }
        return ok
    }

    // Queues a completion made from the widget; takePendingCompletions hands the queue over and clears it.
    @Synchronized
    private fun appendPendingCompletion(context: Context, frameId: String, taskId: Int, finishTime: Long) {
        // List items go into the same queue as tasks: the item id is stored under "taskId" and
        // finishTime is 0.
        val prefs = context.getSharedPreferences("today_widget", Context.MODE_PRIVATE)
        // If the stored queue is unparsable, the queue restarts as an empty array and the old
        // entries are dropped when it is saved.
        val array = try {
            JSONArray(prefs.getString("pending_completions", "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        array.put(
            JSONObject()
                .put("frameId", frameId)
                .put("taskId", taskId)
                .put("finishTime", finishTime),
        )
        // Writes the whole array back; two queued completions give a two-element JSON array for
        // takePendingCompletions.
        prefs.edit().putString("pending_completions", array.toString()).apply()
    }

    /**
     * Returns the queued completions as a JSON array string, "[]" when none are queued.
     */
    @Synchronized
    fun takePendingCompletions(context: Context): String {
        val prefs = context.getSharedPreferences("today_widget", Context.MODE_PRIVATE)
        val value = prefs.getString("pending_completions", "[]") ?: "[]"
        // The read and the remove share the lock that appendPendingCompletion holds, so no
        // completion is appended in between and lost.
        prefs.edit().remove("pending_completions").apply()
        return value
    }

    /**
     * Runs under the object lock, so two quick completions cannot both load the same snapshot and
     * overwrite each other's removal.
     */
    @Synchronized
    fun removeListItem(context: Context, itemId: Int) {
        val payload = loadPayload(context)
        val items = payload.optJSONArray("listItems") ?: JSONArray()
        val next = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Keeps every row whose itemId differs, so a row is removed even if it appears more
            // than once.
            if (item.optInt("itemId") != itemId) next.put(item)
        }
        payload.put("listItems", next)
        // Lowers listMore by one, floored at 0 (3 becomes 2, 0 stays 0). This matches a hidden
        // item taking the freed slot on the app's next snapshot, not in this one.
        val more = payload.optInt("listMore", 0)
        if (more > 0) {
            payload.put("listMore", more - 1)
        }
        // Saves before redrawing, because buildListViews reads the snapshot back from preferences;
        // only list widgets are refreshed.
        savePayload(context, payload.toString())
        updateWidgets(context, TodayListWidgetProvider::class.java) { buildListViews(context) }
    }

    /**
     * Task counterpart of removeListItem: it matches on "id", lowers taskMore and redraws only the
     * task widgets.
     */
    @Synchronized
    fun removeTaskItem(context: Context, taskId: Int) {
        val payload = loadPayload(context)
        val items = payload.optJSONArray("taskItems") ?: JSONArray()
        val next = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Filters on "id", the same field createTaskCompleteIntent sends as task_id.
            if (item.optInt("id") != taskId) next.put(item)
        }
        payload.put("taskItems", next)
        val more = payload.optInt("taskMore", 0)
        if (more > 0) {
            payload.put("taskMore", more - 1)
        }
        savePayload(context, payload.toString())
        updateWidgets(context, TodayTaskWidgetProvider::class.java) { buildTaskViews(context) }
    }
}
