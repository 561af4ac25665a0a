/*
 * Immutable record describing one vehicle alert with its time window, task title and pending-task
 * count.
 */
package com.renvivia.tv.ui.screens

data class VehicleStartAlert(
    val key: String,
    val vehicleMainLabel: String,
    val timeWindow: String,
    val taskTitle: String,
    val pendingTasks: Int
)
