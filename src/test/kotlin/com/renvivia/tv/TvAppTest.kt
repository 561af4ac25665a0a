package com.renvivia.tv

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.renvivia.tv.data.api.ApiClient
import com.renvivia.tv.data.api.TokenStore
import com.renvivia.tv.data.model.CalendarGap
import com.renvivia.tv.data.model.TaskPriority
import com.renvivia.tv.data.model.TaskStatus
import com.renvivia.tv.data.model.TaskSummary
import com.renvivia.tv.data.repository.TvRepository
import com.renvivia.tv.stubs.TvBackendStub
import com.renvivia.tv.stubs.runLooper
import com.renvivia.tv.stubs.screenNodes
import com.renvivia.tv.stubs.screenTexts
import com.renvivia.tv.ui.screens.TimeFormatter
import java.io.File
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvAppTest {
    companion object {
        // BuildConfig reads the stand-in's address once, so every test's stand-in takes the same port.
        private var port = 0
    }

    private lateinit var backend: TvBackendStub
    private var controller: ActivityController<MainActivity>? = null
    private val today = LocalDate.now()
    private val tokenStore get() = TokenStore(RuntimeEnvironment.getApplication())

    @Before
    fun startBackend() {
        backend = TvBackendStub(File("stubs/tv-backend.json"), port).start()
        port = backend.port
    }

    @After
    fun stopAll() {
        // Compose's main dispatcher outlives the test: it must drain what it posted before the looper is reset.
        controller?.pause()?.stop()?.destroy()
        runLooper(100)
        backend.stop()
    }

    private fun launch(token: String? = backend.issueToken()): MainActivity {
        tokenStore.accessToken = token
        return Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
    }

    private fun MainActivity.shows(text: String) = screenTexts(this).any { text in it }

    // The app's delays run on real time, so the wait is bounded by real time.
    private fun MainActivity.waitFor(text: String) {
        val end = System.nanoTime() + 15_000_000_000
        while (System.nanoTime() < end) { if (shows(text)) return; runLooper(100) }
        fail("'$text' is not on screen: ${screenTexts(this)}")
    }

    private fun MainActivity.click(text: String) {
        screenNodes(this).first { node ->
            SemanticsActions.OnClick in node.config && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text }
        }.config[SemanticsActions.OnClick].action!!()
        runLooper(200)
    }

    private fun task(id: Int, vehicle: Int, title: String, status: TaskStatus, start: LocalTime? = null, day: LocalDate = today) = TaskSummary(
        id, vehicle, title, status, TaskPriority.Medium, 60, 0, day.toString(), start?.format(TimeFormatter),
        start?.plusMinutes(60)?.format(TimeFormatter), "PLACA-$vehicle", "Coche $vehicle", "Cliente $vehicle",
        null, null, null, null
    )

    @Test
    fun pairingShowsTheSessionCodeAndOpensTheCalendarOnceApproved() {
        val activity = launch(token = null)
        activity.waitFor("Esperando autorizacion")
        val code = screenTexts(activity).first { it.matches(Regex("[0-9A-F]{6}")) }
        URL(backend.verificationUri(code)).readText()
        activity.waitFor("Taller Norte")
        assertTrue(tokenStore.accessToken != null)
    }

    @Test
    fun pairingShowsTheErrorWhenTheBackendDoesNotAnswer() {
        backend.stop()
        launch(token = null).waitFor("Failed to connect")
    }

    @Test
    fun calendarShowsTheVehiclesAndTheSelectedVehiclesTasks() {
        val activity = launch()
        activity.waitFor("Taller Norte")
        assertTrue(listOf("4821 KTV", "7390 HBN", "1157 MJD", "Diagnosis electrica").all { activity.shows(it) })
        activity.click("4821 KTV")
        activity.waitFor("Cambio de aceite y filtros")
        assertFalse(activity.shows("Diagnosis electrica"))
    }

    @Test
    fun nextDayShowsThatDaysTasks() {
        backend.putTask(task(20, 30, "Alineado de direccion", TaskStatus.Pending, day = today.plusDays(1)))
        val activity = launch()
        activity.waitFor("4821 KTV")
        activity.click("Siguiente")
        activity.waitFor("PLACA-30")
        assertFalse(activity.shows("4821 KTV"))
    }

    @Test
    fun statusFilterShowsOnlyThatStatusAndTheSameButtonShowsAllAgain() {
        val activity = launch()
        activity.waitFor("4821 KTV")
        activity.click("Completadas")
        assertTrue(activity.shows("Revision de frenos"))
        assertFalse(activity.shows("7390 HBN") || activity.shows("Cambio de aceite y filtros"))
        activity.click("Completadas")
        assertTrue(activity.shows("7390 HBN") && activity.shows("1157 MJD"))
    }

    @Test
    fun taskChangedOnTheBackendShowsWithoutAnyClick() {
        val activity = launch()
        activity.waitFor("4821 KTV")
        runLooper(5_000) // about a second of real time, for the event stream to connect
        backend.putTask(task(21, 31, "Lavado exterior", TaskStatus.Pending))
        activity.waitFor("PLACA-31")
    }

    @Test
    fun signOutClearsTheTokenAndShowsPairing() {
        val activity = launch()
        activity.waitFor("4821 KTV")
        activity.click("Cerrar sesion")
        activity.waitFor("Esperando autorizacion")
        assertNull(tokenStore.accessToken)
    }

    @Test
    fun revokedTokenTakesTheAppBackToPairing() {
        val token = backend.issueToken()
        val activity = launch(token)
        activity.waitFor("4821 KTV")
        backend.revoke(token)
        activity.click("Siguiente")
        activity.waitFor("Esperando autorizacion")
        assertNull(tokenStore.accessToken)
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryLoadsTheDay() {
        backend.stop()
        val activity = launch()
        activity.waitFor("No se pudo cargar la agenda")
        backend.start()
        activity.click("Reintentar")
        activity.waitFor("4821 KTV")
    }

    @Test
    fun vehicleWhoseStartHasComeAlertsOnceAndStaysDismissed() {
        backend.putTask(task(22, 32, "Cambio de neumaticos", TaskStatus.Pending, LocalTime.now().minusMinutes(1)))
        val activity = launch()
        activity.waitFor("Hora de empezar: PLACA-32")
        activity.click("Entendido")
        activity.click("PLACA-32")
        backend.putTask(task(23, 32, "Equilibrado", TaskStatus.Pending, LocalTime.now().minusMinutes(1)))
        activity.waitFor("Equilibrado")
        assertFalse(activity.shows("Hora de empezar"))
    }

    @Test
    fun noAlertOnAnotherDayNorForAVehicleWithNoPendingTask() {
        backend.putTask(task(24, 33, "Pulido", TaskStatus.Completed, LocalTime.now().minusMinutes(1)))
        backend.putTask(task(25, 34, "Tapiceria", TaskStatus.Pending, LocalTime.now().minusMinutes(1), today.plusDays(1)))
        val activity = launch()
        activity.waitFor("PLACA-33")
        runLooper(500)
        assertFalse(activity.shows("Hora de empezar"))
        activity.click("Siguiente")
        activity.waitFor("PLACA-34")
        runLooper(500)
        assertFalse(activity.shows("Hora de empezar"))
    }

    @Test
    fun newerUpdateIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        backend.publishUpdate(2, "0.2.0", false, "apk 0.2.0".toByteArray())
        val activity = launch()
        activity.waitFor("Actualizacion 0.2.0")
        activity.click("Instalar")
        repeat(250) { if (shadowOf(activity).peekNextStartedActivity() == null) runLooper(100) }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateWithAWrongHashInstallsNothingAndSaysSo() {
        backend.publishUpdate(2, "0.2.0", false, "apk 0.2.0".toByteArray(), sha256 = "0".repeat(64))
        val activity = launch()
        activity.waitFor("Actualizacion 0.2.0")
        activity.click("Instalar")
        activity.waitFor("no coincide")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun headerCheckWithNoNewerVersionSaysTheAppIsUpToDate() {
        backend.publishUpdate(1, "0.1.0", false, "apk 0.1.0".toByteArray())
        val activity = launch()
        activity.waitFor("4821 KTV")
        assertFalse(activity.shows("actualizada"))
        activity.click("Buscar actualizacion")
        activity.waitFor("La app esta actualizada")
    }

    @Test
    fun capacityOfADayWithPlannedAndUnplannedTasks() {
        val day = LocalDate.of(2031, 3, 10)
        backend.putTask(task(40, 50, "Planificada 1", TaskStatus.Pending, LocalTime.of(9, 0), day))
        backend.putTask(task(41, 51, "Planificada 2", TaskStatus.Completed, LocalTime.of(12, 0), day))
        backend.putTask(task(42, 52, "Sin planificar", TaskStatus.Pending, null, day))
        tokenStore.accessToken = backend.issueToken()
        val capacity = runBlocking { TvRepository(ApiClient.create(tokenStore), tokenStore).calendarCapacity(day.toString()) }
        assertEquals(listOf(600, 120, 60, 180, 420, 30), with(capacity) {
            listOf(work_minutes, planned_minutes, unplanned_estimated_minutes, load_minutes, available_minutes, utilization_percent)
        })
        assertEquals(
            listOf(CalendarGap("08:00", "09:00", 60), CalendarGap("10:00", "12:00", 120), CalendarGap("13:00", "18:00", 300)),
            capacity.gaps
        )
    }
}
