// The start: Robolectric is the app's host here. Starts the backend stand-in with stubs/tv-backend.json,
// points the app's setting at it, launches the real MainActivity and runs its main looper for
// -Dtv.seconds (default 120), printing the texts on screen whenever they change. Run alone:
// mvn test -Dtest=TvLauncher (the plain mvn test leaves it out).
package com.renvivia.tv.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.renvivia.tv.BuildConfig
import com.renvivia.tv.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvLauncher {
    @Test
    fun run() {
        val backend = TvBackendStub(File("stubs/tv-backend.json")).start()
        // The installed version is the one published, so the check on opening finds it current.
        backend.publishUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, false, BuildConfig.VERSION_NAME.toByteArray())
        println("stand-in: ${backend.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.nanoTime() + Duration.ofSeconds(System.getProperty("tv.seconds", "120").toLong()).toNanos()
        var shown = emptyList<String>()
        while (System.nanoTime() < end) {
            runLooper(200)
            val texts = screenTexts(activity)
            if (texts != shown) println("screen: ${texts.joinToString(" | ")}")
            shown = texts
        }
        backend.stop()
    }
}

/** Runs the main looper for about [millis] of app time, with short real waits so network replies land. */
fun runLooper(millis: Long) = repeat((millis / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(10)
}

/** The merged semantics nodes of the activity's window and of the dialog on top of it, if any. */
fun screenNodes(activity: Activity): List<SemanticsNode> =
    listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        .mapNotNull(::findRoot)
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

fun screenTexts(activity: Activity): List<String> =
    screenNodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

private fun findRoot(view: View): RootForTest? = view as? RootForTest
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }
