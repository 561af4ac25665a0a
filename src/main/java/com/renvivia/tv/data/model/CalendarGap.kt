/*
 * One gap in a CalendarCapacity, with start and end times plus minutes.
 */
package com.renvivia.tv.data.model

data class CalendarGap(
    val start_time: String,
    val end_time: String,
    val minutes: Int
)
