package com.valtavo.compose.news

import androidx.startup.InitializationProvider
import android.app.Application
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.Shadows
import stubs.server.StubBackend
import stubs.server.VpnNode

/**
 * The device around the app under Robolectric, which runs no content providers: it does what the
 * Firebase and androidx.startup providers do before Application.onCreate, and starts the stand-in
 * backend and VPN node on loopback once per JVM, pointing the run setting at them.
 */
class HostApplication : VpnApplication() {
    companion object {
        val node by lazy { VpnNode() }

        /** As a device logs a fatal exception (its own handler then ends the process, here the whole test run). */
        fun logFatal() = Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("FATAL EXCEPTION in ${thread.name}"); e.printStackTrace() }

        /** What a device's init provider does before Application.onCreate for Firebase. */
        fun startFirebase(app: Application) = with(app) {
            logFatal()
            // Firebase Sessions (under Crashlytics) is set off as its manifest flag would: its background work would outlive each test's environment
            Shadows.shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo.metaData.putBoolean("firebase_sessions_enabled", false)
            FirebaseApp.clearInstancesForTest()
            FirebaseApp.initializeApp(this)
        }
        val backend by lazy { StubBackend(node.port).start() }
    }

    override fun onCreate() {
        // set each start: another sandbox's host or a test may have pointed it elsewhere; records are per app start
        System.setProperty("vpn.backend", "127.0.0.1:${backend.port}")
        backend.records.clear()
        vpnRunning = false // a new process starts with it unset
        // a fresh install, as on a device: Robolectric's package info would date it to 1970, an old user
        Shadows.shadowOf(packageManager).getInternalMutablePackageInfo(packageName).firstInstallTime = System.currentTimeMillis()
        startFirebase(this)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        super.onCreate()
    }
}
