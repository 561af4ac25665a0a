/*
 * Keeps one server-sent events stream open on a background thread and calls the callback for each
 * event that should refresh the calendar. When the stream ends or fails, it reopens the stream
 * after a backoff delay. stop sets the flag that both loops check and cancels the open call, which
 * unblocks the pending read.
 */
package com.renvivia.tv.realtime

import com.renvivia.tv.BuildConfig
import com.renvivia.tv.data.api.ApiClient
import com.renvivia.tv.data.api.TokenStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.Request

class RealtimeConnection(private val tokenStore: TokenStore, private val onCalendarChanged: () -> Unit) {
    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var stopped = false

    fun start() {
        thread(name = "avr-tv-sse") {
            // The delay doubles after each failure (1s, 2s, 4s, 8s), is capped at 10s, and resets
            // to 1s after a stream ends normally.
            var backoffMs = 1_000L
            while (!stopped) {
                runCatching { openStream() }
                    .onSuccess { backoffMs = 1_000L }
                    .onFailure { error -> if (!stopped || error !is IOException) backoffMs = (backoffMs * 2).coerceAtMost(10_000L) }
                if (!stopped) sleepBeforeRetry(backoffMs)
            }
        }
    }

    fun stop() {
        stopped = true
        activeCall?.cancel()
    }

    private fun openStream() {
        val request = Request.Builder().url(BuildConfig.API_BASE_URL + "realtime/events").header("Accept", "text/event-stream").build()
        // A read timeout of zero turns the timeout off, so an idle stream stays open between
        // events.
        val client = ApiClient.httpClient(tokenStore).newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        val call = client.newCall(request)
        activeCall = call
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("SSE failed with HTTP ${response.code}")
                val source = response.body?.source() ?: return
                var eventName: String? = null
                while (!stopped && !source.exhausted()) {
                    val line = source.readUtf8Line().orEmpty()
                    if (line.startsWith("event:")) eventName = line.removePrefix("event:").trim()
                    // A blank line ends the current event.
                    if (line.isBlank()) {
                        if (eventName.shouldRefreshCalendar()) onCalendarChanged()
                        eventName = null
                    }
                }
            }
        } finally { activeCall = null }
    }

    private fun sleepBeforeRetry(backoffMs: Long) {
        // An interrupt restores the thread's interrupt flag and stops the loop instead of
        // retrying.
        try { Thread.sleep(backoffMs) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); stopped = true }
    }
}
