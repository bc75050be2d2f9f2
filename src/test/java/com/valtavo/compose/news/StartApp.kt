/*
 * One long test drives the app from launch through connecting, the report, disconnecting, the
 * server list, location, settings and about. At each stop it saves a numbered PNG and appends a
 * log line. Each helper ends with step, so the app's follow-up work and any activity it starts are
 * handled before the next wait. The waits look for string-resource text, which decides when each
 * screen counts as shown.
 */
package com.valtavo.compose.news

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.speed.vpn.compose.R
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's harness (README): starts the app from its launcher activity with the stand-in
 * servers, walks through the screens as a user would, and writes a PNG of each screen it reaches and
 * a log to target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class StartApp : AppTestBase() {
    /**
     * Deleted and recreated when the instance is built, so each run's output replaces the last
     * one.
     */
    private val dir = File("target/start").apply { deleteRecursively(); mkdirs() }
    private val log = File(dir, "log.txt")
    private var shots = 0

    private fun shot(name: String) {
        step()
        compose.waitForIdle()
        val view = current!!.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the decor view has not
        // been laid out yet, which would throw.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Numbers from 01 in shot order, e.g. the fifth shot becomes "05-servers.png", so a file
        // listing sorts in walk order.
        val file = File(dir, "%02d-%s.png".format(++shots, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        log.appendText("${current!!.javaClass.simpleName}: $name -> ${file.name}\n")
    }

    private fun tap(description: Int) {
        // Finds the node by the content description taken from the string resource.
        compose.onNodeWithContentDescription(string(description)).performClick()
        step()
    }

    private fun back() {
        (current as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        step()
    }

    @Test
    fun startsAndWalksThroughTheScreens() {
        log.writeText("backend on ${System.getProperty("vpn.backend")}, VPN node on port ${HostApplication.node.port}\n")
        // Granted beforehand, so any runtime check for it succeeds during the walk.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        waitForText(string(R.string.not_connect))
        shot("home")
        tap(R.string.connect)
        // Accepts the VPN consent screen that the connect tap opened.
        answer(true)
        // Waits 30 s instead of the default 15 s to leave time for the connection to the local VPN
        // node.
        waitForText(string(R.string.duration), 30000)
        shot("report-connected")
        back()
        waitForText(string(R.string.vpn_connected))
        shot("home-connected")
        tap(R.string.disconnect)
        waitForText(string(R.string.duration), 30000)
        shot("report-disconnected")
        back()
        waitForText(string(R.string.not_connect))
        click(string(R.string.auto))
        waitForText(string(R.string.fastest_server))
        shot("servers")
        // The left icon here is back, which returns to home.
        tapBar()
        waitForText(string(R.string.not_connect))
        tapBar(right = true)
        waitForText(string(R.string.current_location))
        shot("location")
        tapBar()
        waitForText(string(R.string.not_connect))
        // On home the left icon opens settings.
        tapBar()
        waitForText(string(R.string.about_us))
        shot("settings")
        click(string(R.string.about_us))
        waitForText(string(R.string.app_name))
        shot("about")
        log.appendText("done\n")
    }
}
