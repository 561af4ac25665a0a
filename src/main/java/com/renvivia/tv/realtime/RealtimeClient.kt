/*
 * Starts a connection that streams calendar events and returns it so the caller can stop it later.
 */
package com.renvivia.tv.realtime

import com.renvivia.tv.data.api.TokenStore

/** Real-time TV client backed by a server-sent events stream. */
class RealtimeClient(private val tokenStore: TokenStore) {
    fun start(onCalendarChanged: () -> Unit): RealtimeConnection =
        RealtimeConnection(tokenStore, onCalendarChanged).also(RealtimeConnection::start)
}

/**
 * True for calendar.changed and for any task.* event such as task.updated; null gives false.
 */
internal fun String?.shouldRefreshCalendar(): Boolean = this == "calendar.changed" || (this?.startsWith("task.") == true)
