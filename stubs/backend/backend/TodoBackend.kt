// Stand-in for the app's backend, which can't be had here: an HTTPS server on this machine (stubs/hosts points the
// backend's host names at it) for the two paths that the widget posts to. Started with the token it accepts, it
// checks each request's fields, records each completion it takes, and answers {"code":0}, or a non-zero code with
// a message that says what was wrong.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class TodoBackend(private val token: String) : AutoCloseable {
    // Each completion taken: the host that was asked, the path, and the request's own fields.
    val completions = CopyOnWriteArrayList<JSONObject>()

    // Serves with the key store that javax.net.ssl.keyStore names, made by the build.
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/v2/todo-item/complete-item") { exchange -> handle(exchange, ::completeItem) }
        createContext("/api/add_status") { exchange -> handle(exchange, ::addStatus) }
        start()
    }

    private fun handle(exchange: HttpExchange, work: (String, JSONObject) -> String?) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val answer = try {
            val body = JSONObject(exchange.requestBody.reader().readText())
            when {
                exchange.requestMethod != "POST" -> reply(405, "method ${exchange.requestMethod} not allowed")
                exchange.requestHeaders.getFirst("Authorization") != token -> reply(401, "token not accepted")
                else -> work(host, body)?.let { reply(400, it) } ?: JSONObject().put("code", 0)
            }
        } catch (e: Exception) {
            reply(400, "body is not a JSON object: ${e.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun reply(code: Int, message: String) = JSONObject().put("code", code).put("msg", message)

    // Records {frame_id, item_id}; null when taken, else what was wrong.
    private fun completeItem(host: String, body: JSONObject): String? {
        val frameId = body.optString("frame_id")
        val itemId = body.optInt("item_id")
        if (frameId.isBlank()) return "frame_id missing"
        if (itemId <= 0) return "item_id must be positive"
        completions.add(JSONObject().put("host", host).put("path", "complete-item").put("frame_id", frameId).put("item_id", itemId))
        return null
    }

    // Records each [frameId, taskId, finishTime] triple in status, all or none.
    private fun addStatus(host: String, body: JSONObject): String? {
        val status = body.optJSONArray("status")
        if (status == null || status.length() == 0) return "status missing"
        val taken = ArrayList<JSONObject>()
        for (i in 0 until status.length()) {
            val triple = status.optJSONArray(i) ?: JSONArray()
            val frameId = triple.optString(0)
            val taskId = triple.optInt(1)
            val finishTime = triple.optLong(2)
            if (triple.length() != 3 || frameId.isBlank() || taskId <= 0 || finishTime <= 0) {
                return "status[$i] must be [frameId, taskId, finishTime]"
            }
            taken.add(JSONObject().put("host", host).put("path", "add_status").put("frame_id", frameId)
                .put("task_id", taskId).put("finish_time", finishTime))
        }
        completions.addAll(taken)
        return null
    }

    override fun close() = server.stop(0)
}
