/*
 * Immutable grouping of one vehicle's task summaries with client and vehicle labels, key and time
 * window.
 */
package com.renvivia.tv.ui.screens

import com.renvivia.tv.data.model.TaskSummary

data class VehicleTaskGroup(
    val key: String,
    val clientLabel: String,
    val vehicleLabel: String,
    val vehicleMainLabel: String,
    val timeWindow: String,
    val tasks: List<TaskSummary>
)
