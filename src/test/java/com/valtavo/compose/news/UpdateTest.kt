package com.valtavo.compose.news

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [AnalyticsShadow::class])
class UpdateTest : AppTestBase() {

    @Test
    fun withoutAPlayStoreTheCheckLogsUpdateError() {
        AnalyticsShadow.events.clear()
        launch()
        waitFor { "update_error:" in AnalyticsShadow.events }
    }

    @Test
    fun aDownloadedFlexibleUpdateOffersTheRestartThatCompletesIt() {
        val main = launch()
        // The Play Store's stand-in, in place of the one made in onCreate.
        val store = FakeAppUpdateManager(main).apply { setUpdateAvailable(2) }
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(main, store)
        MainActivity::class.java.getDeclaredMethod("checkUpdate").apply { isAccessible = true }.invoke(main)
        waitFor { store.isConfirmationDialogVisible }
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        click(string(R.string.restart))
        assertTrue(store.isInstallSplashScreenVisible)
    }
}
