/*
 * Shows the station's schedule page by handing its URL to WebPage, which embeds an Android WebView
 * that fills the available space.
 */
package de.calteto.kirchham.app

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun ScheduleScreen() {
    WebPage("https://www.sender-musterstadt.example/sendeplan")
}

/**
 * Shows one of the station's web pages. The WebViewClient keeps links and redirects inside the
 * app instead of handing them to the browser.
 */
@Composable
internal fun WebPage(url: String) {
    // factory runs only when the view is created, so with no update block a changed url argument
    // never reloads the page.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
