package com.valtavo.compose.news

import androidx.startup.InitializationProvider
import android.app.Application
import android.content.Intent
import com.google.firebase.FirebaseApp
import com.google.firebase.sessions.SessionLifecycleService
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

        /** What a device does before Application.onCreate for Firebase: its init provider, and the sessions service bound. */
        fun startFirebase(app: Application) = with(app) {
            logFatal()
            // before Firebase starts, which binds the sessions service with this intent: action = pid, package set (matched by Intent.filterEquals)
            val sessions = Intent(this, SessionLifecycleService::class.java).setAction(android.os.Process.myPid().toString()).setPackage(packageName)
            val binder = Robolectric.buildService(SessionLifecycleService::class.java, sessions).create().get().onBind(sessions)
            Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(sessions, sessions.component, binder)
            FirebaseApp.clearInstancesForTest()
            FirebaseApp.initializeApp(this)
        }
        val backend by lazy { StubBackend(node.port).start().also { System.setProperty("vpn.backend", "127.0.0.1:${it.port}") } }
    }

    override fun onCreate() {
        // set each start: another sandbox's host or a test may have pointed it elsewhere; records are per app start
        System.setProperty("vpn.backend", "127.0.0.1:${backend.port}")
        backend.records.clear()
        vpnRunning = false // a new process starts with it unset
        startFirebase(this)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        super.onCreate()
    }
}
