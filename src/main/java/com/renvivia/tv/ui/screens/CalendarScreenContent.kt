/*
 * Builds the TV calendar screen. CalendarScreen creates every piece of mutable state once and
 * starts the side effects: a summary load keyed on the selected date, a one-second clock tick, one
 * update check, and a real-time connection whose callback reloads the summary. It then passes all
 * of that state to CalendarScreenContent, which draws the screen and writes user choices back into
 * the same MutableState objects. loadSummary is the shared fetch used by both the date effect and
 * real-time events. It stores either the summary or an error message in the states it is given.
 */
package com.renvivia.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvivia.tv.BuildConfig
import com.renvivia.tv.data.api.TokenStore
import com.renvivia.tv.data.model.AppUpdateManifest
import com.renvivia.tv.data.model.TVCalendarSummary
import com.renvivia.tv.data.model.TaskStatus
import com.renvivia.tv.data.repository.TvRepository
import com.renvivia.tv.realtime.RealtimeClient

import java.time.LocalDate
import java.time.LocalTime

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns the calendar screen's state: loads the selected day, ticks the clock, reloads on every
 * real-time calendar event and checks for updates once when it opens.
 */
@Composable
fun CalendarScreen(repository: TvRepository, tokenStore: TokenStore, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Captured once when the screen first composes. The Today button, the isToday flag and the
    // start-alert check all compare against this value rather than reading the clock again.
    val today = remember { LocalDate.now() }
    val summaryState = remember { mutableStateOf<TVCalendarSummary?>(null) }
    val nowState = remember { mutableStateOf(LocalTime.now()) }
    val isUpdateCheckingState = remember { mutableStateOf(false) }
    val updateCheckMessageState = remember { mutableStateOf<String?>(null) }
    val updateManifestState = remember { mutableStateOf<AppUpdateManifest?>(null) }
    val updateDismissedState = remember { mutableStateOf(false) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val selectedDateState = remember { mutableStateOf(today) }
    val selectedStatusState = remember { mutableStateOf<TaskStatus?>(null) }
    val selectedGroupKeyState = remember { mutableStateOf<String?>(null) }
    // This set and activeAlertState are handed to handleStartAlerts. In this file, the alert
    // dialog's dismiss callback only clears activeAlertState.
    val shownAlertKeysState = remember { mutableStateOf(emptySet<String>()) }
    val activeAlertState = remember { mutableStateOf<VehicleStartAlert?>(null) }

    // A change of date cancels the running load coroutine and starts a new one. For example,
    // pressing Next twice quickly abandons the first fetch. Clearing the summary first makes the
    // empty panel show until the new day arrives.
    LaunchedEffect(selectedDateState.value) {
        summaryState.value = null
        loadSummary(repository, selectedDateState, summaryState, loadErrorState)
    }
    // The one-second tick drives the header clock. Through the hour and minute keys below, it also
    // re-runs the start-alert effect once per minute.
    LaunchedEffect(Unit) {
        while (true) {
            nowState.value = LocalTime.now()
            delay(1_000)
        }
    }
    // Runs once per screen lifetime and passes false for showFeedbackWhenCurrent, whereas the
    // header button passes true.
    LaunchedEffect(Unit) {
        checkTvUpdate(scope, isUpdateCheckingState, updateCheckMessageState, repository, updateManifestState, updateDismissedState, loadErrorState, showFeedbackWhenCurrent = false)
    }
    // Events arrive on the connection's thread; the scope runs the reload on the main thread.
    DisposableEffect(tokenStore) {
        // Keyed on tokenStore, so a new token store stops the old connection before a new one
        // starts.
        val connection = RealtimeClient(tokenStore).start {
            // Unlike the date effect, this reload keeps the current summary on screen until the
            // new one replaces it.
            scope.launch { loadSummary(repository, selectedDateState, summaryState, loadErrorState) }
        }
        onDispose { connection.stop() }
    }

    TvScreenBackground(modifier = Modifier.fillMaxSize()) {
        CalendarScreenContent(
            scope, repository, onSignOut, today, summaryState, nowState, isUpdateCheckingState, updateCheckMessageState,
            updateManifestState, updateDismissedState, loadErrorState, tokenStore, selectedDateState, selectedStatusState,
            selectedGroupKeyState, shownAlertKeysState, activeAlertState
        )(this)
        // Drawn after the content inside the same background box, so the dialog sits above it.
        activeAlertState.value?.let { alert -> VehicleStartAlertDialog(alert, onDismiss = { activeAlertState.value = null }) }
        // The dialog shows only while a manifest exists and the screen has not been told to wait.
        // checkTvUpdate also receives the dismissed flag.
        updateManifestState.value?.takeIf { !updateDismissedState.value }?.let { manifest ->
            TvUpdateDialog(scope, repository, manifest, updateCheckMessageState, onLater = { updateDismissedState.value = true })
        }
    }
}

/**
 * Fetches the summary for whatever date is selected when it runs, sending LocalDate.toString() in
 * its yyyy-MM-dd form. A success also clears any earlier error.
 */
internal suspend fun loadSummary(
    repository: TvRepository,
    selectedDateState: MutableState<LocalDate>,
    summaryState: MutableState<TVCalendarSummary?>,
    loadErrorState: MutableState<String?>
) {
    try {
        summaryState.value = repository.tvSummary(selectedDateState.value.toString())
        loadErrorState.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // On failure the previous summary is left as it was. Only the error text changes, falling
        // back to a fixed message when the exception has none.
        loadErrorState.value = error.message ?: "No se pudo cargar la agenda."
    }
}

/**
 * Holds references to the state objects owned by CalendarScreen. CalendarScreen builds it and
 * invokes it with its BoxScope, so every read in invoke subscribes this composition to those
 * states.
 */
private class CalendarScreenContent(
    private val scope: CoroutineScope,
    private val repository: TvRepository,
    private val onLogout: () -> Unit,
    private val today: LocalDate,
    private val summaryState: MutableState<TVCalendarSummary?>,
    private val nowState: MutableState<LocalTime>,
    private val isUpdateCheckingState: MutableState<Boolean>,
    private val updateCheckMessageState: MutableState<String?>,
    private val updateManifestState: MutableState<AppUpdateManifest?>,
    private val updateDismissedState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
    private val tokenStore: TokenStore,
    private val selectedDateState: MutableState<LocalDate>,
    private val selectedStatusState: MutableState<TaskStatus?>,
    private val selectedGroupKeyState: MutableState<String?>,
    private val shownAlertKeysState: MutableState<Set<String>>,
    private val activeAlertState: MutableState<VehicleStartAlert?>
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 30.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TvHeader(
                workshopName = summaryState.value?.workshop_name,
                now = nowState.value,
                isCheckingUpdates = isUpdateCheckingState.value,
                onCheckUpdates = remember(scope, repository) {
                    {
                        // The manual check passes true, unlike the automatic check made when the
                        // screen opens.
                        checkTvUpdate(
                            scope = scope,
                            isCheckingState = isUpdateCheckingState,
                            updateCheckMessageState = updateCheckMessageState,
                            repository = repository,
                            updateManifestState = updateManifestState,
                            updateDismissedState = updateDismissedState,
                            loadErrorState = loadErrorState,
                            showFeedbackWhenCurrent = true
                        )
                    }
                },
                onLogout = onLogout
            )
            // showUpdate is true only when the manifest's version_code is above the installed
            // BuildConfig.VERSION_CODE. A manifest of 12 over an installed 11 gives true. With no
            // manifest the comparison is null, and null == true gives false.
            updateCheckMessageState.value?.let { message ->
                TvNoticeBanner(
                    message = message,
                    showUpdate = updateManifestState.value?.version_code?.let { it > BuildConfig.VERSION_CODE } == true
                )
            }

            summaryState.value?.let { summary ->
                val vehicleInProgressTasks = summary.in_progress + summary.paused
                val allCalendarTasks = summary.pending + vehicleInProgressTasks + summary.completed
                // Built from all tasks regardless of the status filter, so start alerts do not
                // depend on which filter is selected.
                val allVehicleGroups = allCalendarTasks.asVehicleGroups()
                // With no filter all tasks are listed. Selecting Paused, for example, narrows the
                // list to summary.paused only.
                val filteredTasks = selectedStatusState.value?.let { status ->
                    when (status) {
                        TaskStatus.Pending -> summary.pending
                        TaskStatus.InProgress -> summary.in_progress
                        TaskStatus.Paused -> summary.paused
                        TaskStatus.Completed -> summary.completed
                    }
                } ?: allCalendarTasks
                val vehicleGroups = filteredTasks.asVehicleGroups()
                // Falls back to the first group when the stored key is missing from the filtered
                // list. It is null only when there are no groups.
                val activeGroup = vehicleGroups.firstOrNull { it.key == selectedGroupKeyState.value }
                    ?: vehicleGroups.firstOrNull()

                // Keyed on the list of group keys, this writes the fallback choice back into
                // state, so the stored key matches the highlighted group. If a reload removes the
                // selected vehicle, the first key is stored. If the list becomes empty, null is
                // stored.
                LaunchedEffect(vehicleGroups.map { it.key }) {
                    selectedGroupKeyState.value = vehicleGroups.firstOrNull { it.key == selectedGroupKeyState.value }?.key
                        ?: vehicleGroups.firstOrNull()?.key
                }
                // Only hour and minute are keys, so the once-per-second clock updates do not
                // restart this effect. A new date or a changed group list does restart it.
                LaunchedEffect(selectedDateState.value, nowState.value.hour, nowState.value.minute, allVehicleGroups) {
                    handleStartAlerts(
                        groups = allVehicleGroups,
                        today = today,
                        nowState = nowState,
                        selectedDateState = selectedDateState,
                        shownAlertKeysState = shownAlertKeysState,
                        activeAlertState = activeAlertState
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(26.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    AgendaColumn(
                        title = "Agenda del dia - ${selectedDateState.value.format(DayFormatter)}${selectedStatusState.value?.let { " - ${filterTitle(it)}" } ?: ""}",
                        selectedDate = selectedDateState.value,
                        selectedStatus = selectedStatusState.value,
                        groups = vehicleGroups,
                        selectedGroupKey = activeGroup?.key,
                        onGroupSelected = remember { { group: VehicleTaskGroup -> selectedGroupKeyState.value = group.key } },
                        onPrevious = remember { { selectedDateState.value = selectedDateState.value.minusDays(1) } },
                        onToday = remember(today) { { selectedDateState.value = today } },
                        onNext = remember { { selectedDateState.value = selectedDateState.value.plusDays(1) } },
                        onStatusSelected = remember { { status: TaskStatus -> selectedStatusState.value = selectedStatusState.value.toggled(status) } },
                        modifier = Modifier.weight(1.04f)
                    )

                    VehicleDetailPanel(
                        group = activeGroup,
                        workEndTime = summary.work_end_time,
                        isToday = selectedDateState.value == today,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            ?: TvGlassPanel(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                CalendarEmptyContent(
                    scope = scope,
                    repository = repository,
                    tokenStore = tokenStore,
                    onLogout = onLogout,
                    loadErrorState = loadErrorState,
                    selectedDateState = selectedDateState,
                    summaryState = summaryState
                )
            }
        }

    }
}
