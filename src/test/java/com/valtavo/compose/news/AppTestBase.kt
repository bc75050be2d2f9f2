package com.valtavo.compose.news

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.ui.SplashActivity
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Drives the app as a user and the system would: starts the launcher activity, opens each activity
 * and service the app starts, and waits on the main looper while the app's threads work.
 * The TUN device, which Robolectric lacks, is a pipe that the test can write packets into.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val compose = createEmptyComposeRule()

    /** Once the test and its compose rule are done, runs what is left on the main looper, which Robolectric would drop: Compose's main dispatcher would wait on it in every later test. */
    @get:Rule
    val drain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() { override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() } }
    }.around(compose)

    val app get() = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableListOf<ServiceController<out Service>>()
    /** Intents for the system's own screens (permission dialogs), which the test answers itself. */
    val systemIntents = mutableListOf<Intent>()
    val tunIn = PipedOutputStream()
    val tunOut = ByteArrayOutputStream()

    val current: Activity? get() = activities.lastOrNull { !it.get().isFinishing }?.get()

    @Before
    fun fakeTun() {
        SpeedVpnService.openTun = { PipedInputStream(tunIn, 65536) to tunOut }
    }

    @After
    fun closeAll() {
        services.forEach { runCatching { it.destroy() } }
        runCatching { SpeedVpnService.stop(app) }
        activities.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Starts the app from its launcher activity and waits for the home screen. */
    fun launch(): Activity {
        open(Intent(app, SplashActivity::class.java))
        waitFor { current?.javaClass?.simpleName == "MainActivity" }
        return current!!
    }

    fun open(intent: Intent): Activity {
        current?.let { activities.last { c -> c.get() === it }.pause() }
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
        activities += controller
        return controller.setup().get()
    }

    /** One turn of the system: main looper, started activities and services, finished activities. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        shadow.nextStartedActivity?.let { if (it.component?.packageName == app.packageName) open(it) else systemIntents += it }
        shadow.nextStartedService?.let { intent ->
            val cls = Class.forName(intent.component!!.className) as Class<out Service>
            services += Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1)
        }
        shadow.nextStoppedService?.let { stopped ->
            services.filter { it.get().javaClass.name == stopped.component?.className }.forEach { it.destroy(); services -= it }
        }
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach {
            it.pause().stop().destroy()
            current?.let { top -> activities.last { c -> c.get() === top }.resume() }
        }
    }

    /** The user answers the system screen that the app opened (the VPN consent): [ok] accepts. */
    fun answer(ok: Boolean) {
        waitFor { systemIntents.isNotEmpty() }
        shadowOf(current!!).receiveResult(systemIntents.removeAt(0), if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        step()
    }

    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; on ${current?.javaClass?.simpleName}, system intents $systemIntents" }
            Thread.sleep(20)
        }
    }

    fun hasText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, timeoutMs: Long = 15000) = waitFor(timeoutMs) { hasText(text) }

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text, substring = true).performClick()
        step()
    }

    /** Taps the left (back / settings) or right (location) icon of the current screen's app bar. */
    fun tapBar(right: Boolean = false) {
        val view = current!!.window.decorView
        val dp = view.resources.displayMetrics.density
        val x = if (right) view.width - 43 * dp else 43 * dp
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 43 * dp, 0))
        }
        step()
    }

    fun string(id: Int) = app.getString(id)
}
