package com.calsaro.client

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import com.calsaro.stub.StandInBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in backend on a free port and points the app's base-URL setting at it. */
fun startBackend(): StandInBackend =
    StandInBackend.start(0).also { System.setProperty("mmw.base.url", it.baseUrl()) }

/**
 * A test against a fresh stand-in backend. Its end, outside every other rule, runs what the test
 * and the rules' teardown left on the main looper: Compose applies state written outside a
 * composition from a task posted there, and a task that Robolectric drops at its reset stalls those
 * applies for the rest of the JVM.
 */
abstract class BackendTest {
    protected val backend = startBackend()

    @get:Rule(order = 0)
    val stopBackend = object : ExternalResource() {
        override fun after() {
            backend.stop()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/**
 * The app started by MainActivity against a fresh stand-in backend. Its coroutines run as on a
 * device's main thread: what they resume with, a network result too, is queued and run on the
 * test's main thread whenever it waits, never on the thread that finished the work.
 */
abstract class AppTest : BackendTest() {
    protected val mainThread = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule(MainActivity::class.java, mainThread)

    /** Runs the queued coroutines whenever Espresso, and with it each wait of the rule, waits for idle. */
    private val queuedCoroutines = object : IdlingResource {
        override fun getName() = "queued coroutines"
        override fun isIdleNow() = true.also { mainThread.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    @Before
    fun runQueuedCoroutinesWhenWaiting() {
        IdlingRegistry.getInstance().register(queuedCoroutines)
    }

    @After
    fun stopRunningQueuedCoroutines() {
        IdlingRegistry.getInstance().unregister(queuedCoroutines)
    }
}

/** Waits for a text that arrives from the network. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Registers a profile through the app's own use cases, with the code read from the outbox. */
fun StandInBackend.register(email: String, code: String, name: String = "Анна") {
    // A new code may not be the mailed one, so a mailed code equal to it is asked for again.
    do defaultProfileAuthUseCases.requestEmailCode(email) while (lastCode(email) == code)
    val token = defaultProfileAuthUseCases.verifyEmail(email, lastCode(email)).getString("token")
    defaultProfileAuthUseCases.registerProfile(email, name, "+380501234567", code, token)
}

/** Fails if the text shows up within the given time: for a network result that must not arrive. */
fun ComposeTestRule.assertTextNeverShows(text: String, millis: Long = 2_000) {
    val shown = runCatching { waitUntil(millis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
    check(shown.isFailure) { "\"$text\" showed up" }
}
