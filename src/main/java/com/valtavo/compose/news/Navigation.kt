/*
 * Builds the app's Compose navigation graph, starting at home, and ties ad display and screen
 * analytics to moves between screens. Two file-level variables carry state across screens:
 * pendingAd holds the native ad passed to HomeScreen, and showBackAd records whether leaving the
 * report or error screen may show an interstitial. Each composition reads the current back stack
 * entry, refreshes the home ad when the route is home, and logs a screen view. Forward moves
 * mostly go through navigateSingleTopTo. Back moves from report and error may first present a
 * cached interstitial, then navigate up.
 */
package com.valtavo.compose.news

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.valtavo.compose.news.ad.AdmobAd
import com.valtavo.compose.news.ui.MainActivity
import com.valtavo.compose.news.ui.about.AboutScreen
import com.valtavo.compose.news.ui.about.WebviewScreen
import com.valtavo.compose.news.ui.error.ErrorScreen
import com.valtavo.compose.news.ui.home.HomeScreen
import com.valtavo.compose.news.ui.location.LocationScreen
import com.valtavo.compose.news.ui.servers.ServerListScreen
import com.valtavo.compose.news.ui.setting.SettingsScreen
import com.valtavo.compose.news.ui.success.ReportScreen
import com.valtavo.compose.news.utils.AnalyticsUtil

/**
 * A plain top-level variable, not Compose state, so assigning it does not by itself trigger
 * recomposition; it is read when the home destination composes.
 */
private var pendingAd: NativeAd? = null
/**
 * HomeScreen callbacks set this to the inverse of hasAd, and the back handlers clear it as soon as
 * an attempt begins, so at most one back ad follows each such forward move.
 */
private var showBackAd = false

/**
 * Gestionnaire de navigation avec reporting d'écran et gestion des publicités.
 */
@ExperimentalAnimationApi
@Composable
fun VpnNavHost() {
    val controller = rememberAnimatedNavController()
    // The cast requires this composable to run inside MainActivity; any other context throws
    // ClassCastException.
    val activity = LocalContext.current as MainActivity
    val entry by controller.currentBackStackEntryAsState()
    val destination = entry?.destination

    // This block runs during composition, so it repeats on every recomposition with a non-null
    // route, not only once per navigation.
    destination?.route?.let { route ->
        if (route == "home") {
            val cache = AdmobAd.nativeCache.getFromCache("home")
            if (cache != null) {
                // The previous ad is destroyed before the reference is replaced. If the
                // cache is empty, the old ad stays in place.
                pendingAd?.destroy()
                pendingAd = cache.ad!!
            }
            // A refill is requested whether or not the cache returned an ad.
            AdmobAd.cacheNative("home")
        }
        // The logged name is the destination's route pattern, so the report screen logs
        // "report/{isDisconnect}?showAd={showAd}" rather than "report/true".
        screenView(route)
    }

    AnimatedNavHost(
        navController = controller,
        startDestination = "home",
    ) {
        composable("home") {
            // hasAd tells whether an ad already played on the way forward; with hasAd false,
            // showBackAd becomes true, so the next back press from report or error may show an
            // interstitial.
            HomeScreen(
                nativeAd = pendingAd,
                toList = { controller.navigateSingleTopTo("servers") },
                toSetting = { controller.navigateSingleTopTo("settings") },
                toLocation = { controller.navigateSingleTopTo("location") },
                toSuccess = { isDisconnect, hasAd ->
                    showBackAd = !hasAd
                    controller.navigateSingleTopTo("report/$isDisconnect")
                },
                toError = { hasAd ->
                    showBackAd = !hasAd
                    controller.navigateSingleTopTo("error")
                },
            )
        }
        composable("servers") {
            // Selecting a server flags the activity and pops back to the previous entry instead of
            // pushing a new one.
            ServerListScreen(
                back = controller::navigateUp,
                onSelect = {
                    activity.serverSelected = true
                    controller.popBackStack()
                },
            )
        }
        // Only isDisconnect is declared, as a Boolean; a missing arguments bundle gives false in
        // the screen call below.
        composable(
            route = "report/{isDisconnect}?showAd={showAd}",
            arguments = listOf(navArgument("isDisconnect") { type = NavType.BoolType }),
        ) {
            ReportScreen(
                isDisconnect = it.arguments?.getBoolean("isDisconnect") == true,
                back = {
                    if (showBackAd && AdmobAd.shouldShowAd("back_cache")) {
                        // The flag is cleared before the ad lookup, so a repeated back press
                        // cannot start a second attempt, even when the cache turns out empty.
                        showBackAd = false
                        // The report screen draws from the "connect" interstitial cache, while the
                        // error screen uses "error"; both present under the "back_cache" site.
                        val adResult = AdmobAd.inteCache.getFromCache("connect")
                        if (adResult != null) {
                            adResult.let { present ->
                                AdmobAd.presentInteAd(
                                    site = "back_cache",
                                    cacheSite = present.cacheSite,
                                    activity = activity,
                                    ad = adResult.ad!!,
                                    to = {
                                        controller.navigateUp()
                                    },
                                )
                            }
                        } else {
                            // With no cached ad, the screen is left at once and the flag stays
                            // cleared.
                            controller.navigateUp()
                        }
                    } else {
                        controller.navigateUp()
                    }
                },
                toLocation = {
                    controller.navigate("location") {
                        launchSingleTop = true
                        // popUpTo home without inclusive removes report from the stack but keeps
                        // home, so back from location returns to home.
                        popUpTo("home")
                    }
                },
            )
        }
        composable("error") {
            ErrorScreen(
                back = {
                    if (showBackAd && AdmobAd.shouldShowAd("back_cache")) {
                        showBackAd = false
                        // This follows the same flow as the report back handler, but reads the
                        // "error" cache.
                        val adResult = AdmobAd.inteCache.getFromCache("error")
                        if (adResult != null) {
                            adResult.let { present ->
                                AdmobAd.presentInteAd(
                                    site = "back_cache",
                                    cacheSite = present.cacheSite,
                                    activity = activity,
                                    ad = adResult.ad!!,
                                    to = {
                                        controller.navigateUp()
                                    },
                                )
                            }
                        } else {
                            controller.navigateUp()
                        }
                    } else {
                        controller.navigateUp()
                    }
                },
                toServer = {
                    controller.navigate("servers") {
                        launchSingleTop = true
                        // The error entry above home is cleared before servers is shown, so
                        // selecting a server pops straight back to home.
                        popUpTo("home")
                    }
                },
            )
        }
        composable("settings") {
            SettingsScreen(
                back = controller::navigateUp,
                toAbout = { controller.navigateSingleTopTo("about") },
                toUserAgreement = { controller.navigateSingleTopTo("webview/user") },
                toPrivacy = { controller.navigateSingleTopTo("webview/pri") },
            )
        }
        composable("location") {
            LocationScreen(
                back = controller::navigateUp,
            )
        }
        composable(
            route = "webview/{url}",
        ) {
            // The url argument picks the page: exactly "user" selects the agreement page, and any
            // other value, including a missing one, selects the privacy page.
            WebviewScreen(
                if (it.arguments?.getString("url") == "user") "https://app-site.example/legal" else "https://app-site.example/privacy",
                back = controller::navigateUp,
            )
        }
        composable(
            route = "about",
        ) {
            AboutScreen(
                back = controller::navigateUp,
            )
        }
    }
}

// Navigation vers une route sans doublon
fun NavHostController.navigateSingleTopTo(route: String) {
    // launchSingleTop reuses the destination when it is already on top, so repeated taps do not
    // stack copies.
    navigate(route) { launchSingleTop = true }
}

/**
 * Enregistre la navigation entre écrans.
 */
fun screenView(screenName: String) {
    // SCREEN_CLASS is always the fixed activity name; only SCREEN_NAME varies with the route.
    AnalyticsUtil.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
        param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        param(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
    }
}
