/*
 * A Robolectric shadow replaces FirebaseAnalytics.logEvent, so every logged event lands in one
 * JVM-wide list that tests clear before they run and then search.
 */
package com.valtavo.compose.news

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records the analytics events the app logs, as "name:site". */
@Implements(FirebaseAnalytics::class)
class AnalyticsShadow {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // A null bundle or a missing site key leaves the site empty, e.g. "open_show:".
        events += "$name:${params?.getString("site").orEmpty()}"
    }

    companion object {
        val events = CopyOnWriteArrayList<String>()
    }
}
