/*
 * Holds one day's capacity figures. The snake_case names must match the JSON keys because nothing
 * renames them.
 */
package com.renvivia.tv.data.model

data class CalendarCapacity(
    val date: String,
    val work_start_time: String,
    val work_end_time: String,
    val work_minutes: Int,
    val planned_minutes: Int,
    val unplanned_estimated_minutes: Int,
    val load_minutes: Int,
    val available_minutes: Int,
    val utilization_percent: Int,
    val has_capacity: Boolean,
    val task_count: Int,
    val vehicle_count: Int,
    val pending_task_count: Int,
    val overdue_task_count: Int,
    val unplanned_task_count: Int,
    val gaps: List<CalendarGap>
)
