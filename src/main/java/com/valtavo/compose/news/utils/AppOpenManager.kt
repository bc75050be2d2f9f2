/*
 * Launches a re-splash screen when the app comes back to the foreground. Activity callbacks track
 * the current activity, and a process-wide lifecycle observer reacts to start and stop. ON_STOP
 * records when the app went to the background. ON_START launches ReSplashActivity from the current
 * activity only if the app was away over 500 ms, the activity is not a splash or ad screen,
 * AdmobAd allows "reopen" and debug mode is off. Each instance registers both listeners in its
 * constructor.
 */
package com.valtavo.compose.news.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.ui.ReSplashActivity

class AppOpenManager(application: Application) : Application.ActivityLifecycleCallbacks,
    LifecycleEventObserver {
    private var currentActivity: Activity? = null
    /**
     * 0 means the app has not yet gone to the background, so the first ON_START launches nothing.
     */
    private var lastBackgroundTime: Long = 0
    private val timeoutMillis = 500


    init {
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }


    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {
    }

    /**
     * Clears the reference whichever activity is destroyed, so the next showAppOpenAd can see null
     * and return early.
     */
    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        currentActivity = activity
    }


    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                showAppOpenAd()
            }

            Lifecycle.Event.ON_STOP -> {
                recordBackgroundTime()
            }

            else -> {}
        }
    }


    private fun recordBackgroundTime() {
        lastBackgroundTime = System.currentTimeMillis()
    }

    private fun showAppOpenAd() {
        // Matches by simple class name only, so a class with one of these names in any package is
        // excluded.
        if (currentActivity == null ||
            currentActivity?.javaClass?.simpleName == "SplashActivity" ||
            currentActivity?.javaClass?.simpleName == "ReSplashActivity" ||
            currentActivity?.javaClass?.simpleName == "AdActivity"
        ) {
            return
        }

        if (!AdmobAd.shouldShowAd("reopen")) {
            return
        }

        // Example: stopped at t=1000 ms and started at t=1600 gives 600 > 500, so ReSplashActivity
        // starts; a start at t=1400 gives 400 and does nothing.
        if (isTimeoutExceeded() && !AppFlags.debugMode) {
            currentActivity?.startActivity(Intent(currentActivity,ReSplashActivity::class.java))

        }
    }

    private fun isTimeoutExceeded(): Boolean {
        if (lastBackgroundTime == 0L) return false
        return System.currentTimeMillis() - lastBackgroundTime > timeoutMillis
    }
}
