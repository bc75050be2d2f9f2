/*
 * Shows a single web page in a Compose WebView under an app bar that takes its title from the
 * loaded page. When a page finishes loading, its title goes into Compose state and a background
 * colour that follows the system theme is injected with JavaScript. Link taps are intercepted, so
 * the screen never leaves the given URL.
 */
package com.valtavo.compose.news.ui.about

import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState
import com.speed.vpn.compose.R
import com.valtavo.compose.news.utils.VpnAppBar

@Composable
fun WebviewScreen(url: String, back: () -> Unit) {

    val navState = rememberWebViewState(url)

    // Stays empty until the first page finishes, so the bar starts out with no title.
    var title by remember {
        mutableStateOf("")
    }

    val color = if (isSystemInDarkTheme()) "#063A5C" else "#E3F1FA"

    val navClient = object : AccompanistWebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            view.title?.let { title = it }
            // This script needs the JavaScript setting that is turned on in onCreated.
            view.evaluateJavascript("document.body.style.backgroundColor = '$color'", null)
        }

        // Any navigation reloads the original page
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // `url` here is the screen's argument, not the request's target; returning true stops
            // the WebView from loading the target itself.
            view?.loadUrl(url)
            return true
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { VpnAppBar(title, R.drawable.i_back, back) }) {

        WebView(
            state = navState,
            modifier = Modifier.padding(it).fillMaxSize(),
            onCreated = { webview ->
                webview.settings.javaScriptEnabled = true
            },
            client = remember { navClient }
        )
    }
}
