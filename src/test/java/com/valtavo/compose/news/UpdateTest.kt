/*
 * Checks the in-app update flow of MainActivity under Robolectric. One test lets the activity
 * check for updates with no store present and waits for an update_error analytics event. The
 * others use acceptedUpdate, which puts a FakeAppUpdateManager into the activity by reflection,
 * runs the private checkUpdate and has the fake user accept a flexible update. From that state,
 * one test finishes the download and taps the restart text, expecting the install screen. Another
 * destroys the activity before the download and expects showDialogState to stay false.
 */
package com.valtavo.compose.news

import androidx.compose.runtime.MutableState
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ui.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [AnalyticsShadow::class])
class UpdateTest : AppTestBase() {

    @Test
    fun withoutAPlayStoreTheCheckLogsUpdateError() {
        // Events recorded earlier in the same JVM would otherwise satisfy the wait below, so only
        // this launch's events can count.
        AnalyticsShadow.events.clear()
        launch()
        waitFor { "update_error:" in AnalyticsShadow.events }
    }

    private fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** The home screen with a flexible update that the user has accepted. */
    private fun acceptedUpdate(): Pair<MainActivity, FakeAppUpdateManager> {
        val main = launch() as MainActivity
        // The Play Store's stand-in, in place of the one made in onCreate.
        val store = FakeAppUpdateManager(main).apply { setUpdateAvailable(2) }
        // The manager is replaced after launch, so checkUpdate has to be called again by hand for
        // the fake to be asked.
        field("appUpdateManager").set(main, store)
        MainActivity::class.java.getDeclaredMethod("checkUpdate").apply { isAccessible = true }.invoke(main)
        waitFor { store.isConfirmationDialogVisible }
        store.userAcceptsUpdate()
        return main to store
    }

    @Test
    fun aDownloadedFlexibleUpdateOffersTheRestartThatCompletesIt() {
        val store = acceptedUpdate().second
        store.downloadStarts()
        store.downloadCompletes()
        click(string(R.string.restart))
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun aClosedHomeScreenStopsListeningForTheDownload() {
        val (main, store) = acceptedUpdate()
        // The download is driven only after destroy, so a false dialog state shows that nothing
        // still registered reacted to it.
        activities.last().pause().stop().destroy()
        store.downloadStarts()
        store.downloadCompletes()
        assertFalse((field("showDialogState").get(main) as MutableState<*>).value as Boolean)
    }
}
