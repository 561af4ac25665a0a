/*
 * Describes one task with its vehicle, customer and mechanic details; estimated_minutes, planned
 * times, client fields, mechanic_name and started_at are nullable, while actual_minutes is not.
 */
package com.renvivia.tv.data.model

data class TaskSummary(
    val id: Int,
    val vehicle_id: Int,
    val title: String,
    val status: TaskStatus,
    val priority: TaskPriority,
    val estimated_minutes: Int?,
    val actual_minutes: Int,
    val scheduled_date: String,
    val planned_start_time: String?,
    val planned_end_time: String?,
    val vehicle_license_plate: String,
    val vehicle_label: String,
    val customer_name: String,
    val client_id: Int?,
    val client_reference: String?,
    val mechanic_name: String?,
    val started_at: String?
)
