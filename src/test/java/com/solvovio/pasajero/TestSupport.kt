/*
 * A JUnit rule that resets StubBackend and Api before a test and closes every launched activity
 * after it, plus two waits that keep the main looper running while they poll.
 */
package com.solvovio.pasajero

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.solvovio.pasajero.stubs.StubBackend
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Resets the stand-in backend before each test, points Api at it and closes the app after. */
class StubBackendRule : ExternalResource() {
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        StubBackend.reset()
        Api.base = StubBackend.base
        Api.token = ""
    }

    override fun after() = launched.forEach { it.close() }

    /** Starts MainActivity as the launcher does. */
    fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Waits, running the main looper, until some node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper until the value is there, for callbacks outside Compose. */
fun <T> awaitMain(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    // Each pass runs queued main-looper work, checks the value, then sleeps 10 ms so background
    // threads such as network replies can progress; after 10 s it fails with Timed out.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    error("Timed out")
}
