package com.valtavo.compose.news

import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import com.google.firebase.FirebaseApp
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
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        AppInitializer.getInstance(this).initializeComponent(ProcessLifecycleInitializer::class.java)
        super.onCreate()
    }
}
