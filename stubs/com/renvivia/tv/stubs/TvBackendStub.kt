// Stand-in for the workshop backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers what TvApi, RealtimeConnection and TvRepository.downloadApk ask, every reply computed from
// its state (the data file's workshop and tasks, the pairing sessions, the tokens and the update
// published through its Kotlin API). Pairing is a plain stand-in: opening the verification_uri
// approves the session, as the phone app would.
package com.renvivia.tv.stubs

import com.google.gson.Gson
import com.renvivia.tv.data.model.AppUpdateManifest
import com.renvivia.tv.data.model.CalendarCapacity
import com.renvivia.tv.data.model.CalendarGap
import com.renvivia.tv.data.model.TVCalendarSummary
import com.renvivia.tv.data.model.TVSessionResponse
import com.renvivia.tv.data.model.TVTokenResponse
import com.renvivia.tv.data.model.TaskStatus
import com.renvivia.tv.data.model.TaskSummary
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class TvBackendStub(dataFile: File, port: Int = 0) {
    private class Data(val workshop_name: String, val work_start_time: String, val work_end_time: String, val date: String?, val tasks: List<TaskSummary>)
    private class Session(val expiresAt: Instant) { @Volatile var approved = false; var token: String? = null }
    private class Update(val versionCode: Int, val versionName: String, val mandatory: Boolean, val apk: ByteArray, val sha256: String)

    private val gson = Gson()
    private val data = dataFile.reader().use { gson.fromJson(it, Data::class.java) }
    private val tasks = data.tasks.map { it.copy(scheduled_date = data.date ?: LocalDate.now().toString()) }.toMutableList()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val streams = CopyOnWriteArrayList<OutputStream>()
    @Volatile private var update: Update? = null
    private var server: HttpServer? = null
    var port = port
        private set
    val baseUrl get() = "http://127.0.0.1:$port/"

    /** The address that the phone app opens to approve a pairing code. */
    fun verificationUri(code: String) = baseUrl + "auth/tv/approve/$code"

    /** Binds the port that it had before, if any, and points the app's setting at it. */
    fun start(): TvBackendStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            // An event stream stays open until the server stops or its client goes.
            createContext("/") { exchange -> try { handle(exchange) } finally { if (exchange.responseBody !in streams) exchange.close() } }
            start()
        }
        port = server!!.address.port
        System.setProperty("tv.api.base.url", baseUrl)
        return this
    }

    fun stop() {
        server?.stop(0)
        streams.forEach { runCatching { it.close() } }
        streams.clear()
    }

    fun issueToken(): String = UUID.randomUUID().toString().also { tokens += it }

    fun revoke(token: String) {
        tokens -= token
    }

    /** Adds or replaces a task (by id) and tells every open event stream. */
    fun putTask(task: TaskSummary) {
        synchronized(tasks) { tasks.removeAll { it.id == task.id }; tasks += task }
        for (stream in streams) {
            runCatching { stream.write("event: task.updated\n\n".toByteArray()); stream.flush() }.onFailure { streams -= stream }
        }
    }

    fun publishUpdate(versionCode: Int, versionName: String, mandatory: Boolean, apk: ByteArray, sha256: String = sha256(apk)) {
        update = Update(versionCode, versionName, mandatory, apk, sha256)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            exchange.requestMethod == "POST" && path == listOf("auth", "tv", "session") -> {
                val code = UUID.randomUUID().toString().take(6).uppercase()
                val session = Session(Instant.now().plus(Duration.ofMinutes(10))).also { sessions[code] = it }
                val uri = verificationUri(code)
                println("stand-in: pairing code $code; approve it with: curl $uri")
                reply(exchange, 200, TVSessionResponse(code, uri, session.expiresAt.toString()))
            }
            path.size == 4 && path.take(3) == listOf("auth", "tv", "approve") -> {
                val session = sessions[path[3]]?.takeIf { it.expiresAt.isAfter(Instant.now()) }
                session?.approved = true
                reply(exchange, if (session == null) 404 else 200, mapOf("approved" to (session != null)))
            }
            path.size == 4 && path.take(3) == listOf("auth", "tv", "token") -> {
                val session = sessions[path[3]]
                val reply = when {
                    session == null || session.expiresAt.isBefore(Instant.now()) -> TVTokenResponse("expired", null, "Bearer")
                    !session.approved -> TVTokenResponse("pending", null, "Bearer")
                    else -> TVTokenResponse("authorized", session.token ?: issueToken().also { session.token = it }, "Bearer")
                }
                reply(exchange, 200, reply)
            }
            token == null || token !in tokens -> reply(exchange, 401, mapOf("detail" to "Token no valido"))
            path.size == 3 && path[0] == "calendar" && path[2] == "tv-summary" -> reply(exchange, 200, summary(path[1]))
            path.size == 3 && path[0] == "calendar" && path[2] == "capacity" -> reply(exchange, 200, capacity(path[1]))
            path == listOf("realtime", "events") -> {
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                streams += exchange.responseBody
            }
            path == listOf("downloads", "tv.apk") && update != null -> reply(exchange, 200, update!!.apk)
            path.size == 2 && path[0] == "app-updates" && update != null -> update!!.let {
                reply(exchange, 200, AppUpdateManifest("stable", path[1], it.versionCode, it.versionName, baseUrl + "downloads/tv.apk", it.sha256, it.mandatory, null))
            }
            else -> reply(exchange, 404, mapOf("detail" to "No encontrado"))
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/vnd.android.package-archive" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun dayTasks(day: String) = synchronized(tasks) { tasks.filter { it.scheduled_date == day } }

    private fun summary(day: String): TVCalendarSummary {
        val dayTasks = dayTasks(day)
        val byStatus = TaskStatus.entries.associateWith { status -> dayTasks.filter { it.status == status } }
        val wireNames = mapOf(TaskStatus.Pending to "pending", TaskStatus.InProgress to "in_progress", TaskStatus.Paused to "paused", TaskStatus.Completed to "completed")
        return TVCalendarSummary(
            day, data.workshop_name, data.work_start_time, data.work_end_time,
            byStatus.getValue(TaskStatus.Pending), byStatus.getValue(TaskStatus.InProgress),
            byStatus.getValue(TaskStatus.Paused), byStatus.getValue(TaskStatus.Completed),
            byStatus.entries.associate { (status, list) -> wireNames.getValue(status) to list.distinctBy { it.vehicle_id }.size }
        )
    }

    private fun capacity(day: String): CalendarCapacity {
        val dayTasks = dayTasks(day)
        val workStart = LocalTime.parse(data.work_start_time)
        val workEnd = LocalTime.parse(data.work_end_time)
        val planned = dayTasks.filter { it.planned_start_time != null && it.planned_end_time != null }
            .map { LocalTime.parse(it.planned_start_time) to LocalTime.parse(it.planned_end_time) }.sortedBy { it.first }
        val unplanned = dayTasks.filter { it.planned_start_time == null }
        val workMinutes = minutes(workStart, workEnd)
        val plannedMinutes = planned.sumOf { (start, end) -> minutes(start, end) }
        val unplannedMinutes = unplanned.sumOf { it.estimated_minutes ?: 0 }
        val load = plannedMinutes + unplannedMinutes
        val gaps = mutableListOf<CalendarGap>()
        var cursor = workStart
        // The closing pair (workEnd, workEnd) adds the gap after the last planned task.
        for ((start, end) in planned + (workEnd to workEnd)) {
            val gapEnd = minOf(start, workEnd)
            if (gapEnd.isAfter(cursor)) gaps += CalendarGap(cursor.toString(), gapEnd.toString(), minutes(cursor, gapEnd))
            cursor = maxOf(cursor, end)
        }
        val now = LocalDateTime.now()
        return CalendarCapacity(
            date = day,
            work_start_time = data.work_start_time,
            work_end_time = data.work_end_time,
            work_minutes = workMinutes,
            planned_minutes = plannedMinutes,
            unplanned_estimated_minutes = unplannedMinutes,
            load_minutes = load,
            available_minutes = (workMinutes - load).coerceAtLeast(0),
            utilization_percent = if (workMinutes == 0) 0 else (load * 100.0 / workMinutes).roundToInt(),
            has_capacity = load < workMinutes,
            task_count = dayTasks.size,
            vehicle_count = dayTasks.distinctBy { it.vehicle_id }.size,
            pending_task_count = dayTasks.count { it.status == TaskStatus.Pending },
            overdue_task_count = dayTasks.count { task ->
                task.status != TaskStatus.Completed && task.planned_end_time != null &&
                    LocalDate.parse(day).atTime(LocalTime.parse(task.planned_end_time)).isBefore(now)
            },
            unplanned_task_count = unplanned.size,
            gaps = gaps
        )
    }

    private fun minutes(start: LocalTime, end: LocalTime) = Duration.between(start, end).toMinutes().toInt()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
