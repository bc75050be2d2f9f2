package com.valtavo.compose.news

import androidx.startup.InitializationProvider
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
        val backend by lazy { StubBackend(node.port).start().also { System.setProperty("vpn.backend", "127.0.0.1:${it.port}") } }
    }

    override fun onCreate() {
        backend
        // As a device logs a fatal exception (its own handler then ends the process).
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("FATAL EXCEPTION in ${thread.name}"); e.printStackTrace() }
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        val sessions = Intent(this, SessionLifecycleService::class.java)
        val binder = Robolectric.buildService(SessionLifecycleService::class.java, sessions).create().get().onBind(sessions)
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(sessions, sessions.component, binder)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        super.onCreate()
    }
}
