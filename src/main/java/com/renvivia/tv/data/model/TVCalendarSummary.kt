/*
 * Holds one day's workshop schedule and work hours, with tasks split into four lists by status and
 * a string-keyed map of vehicle counts.
 */
package com.renvivia.tv.data.model

data class TVCalendarSummary(
    val date: String,
    val workshop_name: String,
    val work_start_time: String,
    val work_end_time: String,
    val pending: List<TaskSummary>,
    val in_progress: List<TaskSummary>,
    val paused: List<TaskSummary>,
    val completed: List<TaskSummary>,
    val vehicle_counts: Map<String, Int>
)
