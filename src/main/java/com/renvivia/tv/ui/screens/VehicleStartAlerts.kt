package com.renvivia.tv.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.renvivia.tv.R
import com.renvivia.tv.data.model.TaskStatus
import com.renvivia.tv.ui.theme.TvWarning
import java.time.LocalDate
import java.time.LocalTime

/**
 * On today's agenda, raises the alert of the first vehicle whose planned start has come and that
 * still has pending tasks; each vehicle alerts once, and an alert on screen is not replaced.
 */
internal fun handleStartAlerts(
    groups: List<VehicleTaskGroup>,
    today: LocalDate,
    nowState: MutableState<LocalTime>,
    selectedDateState: MutableState<LocalDate>,
    shownAlertKeysState: MutableState<Set<String>>,
    activeAlertState: MutableState<VehicleStartAlert?>
) {
    if (selectedDateState.value != today || activeAlertState.value != null) return
    for (group in groups) {
        val start = group.tasks.mapNotNull { it.planned_start_time }.minOrNull() ?: continue
        val pending = group.tasks.filter { it.status == TaskStatus.Pending }
        if (group.key in shownAlertKeysState.value || pending.isEmpty() || LocalTime.parse(start).isAfter(nowState.value)) continue
        activeAlertState.value = VehicleStartAlert(group.key, group.vehicleMainLabel, group.timeWindow, pending.first().title, pending.size)
        shownAlertKeysState.value += group.key
        return
    }
}

@Composable
internal fun VehicleStartAlertDialog(alert: VehicleStartAlert, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("Entendido") } },
        icon = { TvLineIcon(iconRes = R.drawable.ic_tv_bell, tint = TvWarning, size = 40.dp) },
        title = { Text("Hora de empezar: ${alert.vehicleMainLabel}") },
        text = { Text("${alert.taskTitle} (${alert.timeWindow}) - ${alert.pendingTasks} tareas pendientes") }
    )
}
