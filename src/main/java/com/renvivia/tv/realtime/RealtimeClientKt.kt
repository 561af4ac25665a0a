@file:JvmName("RealtimeClientKt")

package com.renvivia.tv.realtime

internal fun String?.shouldRefreshCalendar(): Boolean = this == "calendar.changed" || (this?.startsWith("task.") == true)
