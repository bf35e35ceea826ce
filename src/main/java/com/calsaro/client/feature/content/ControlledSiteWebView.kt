/*
 * Wraps an Android WebView that opens a page of the site. Links under the site's base stay inside
 * the view, and any other URL is sent to the system with ACTION_VIEW. onPageStarted records each
 * address that begins to load. When that address differs from the start page, a back button
 * appears that reloads the start page and calls onTabRequest.
 */
package com.calsaro.client.feature.content

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.calsaro.client.data.remote.mmwBaseUrl

/**
 * Shows <base><page> of the site. The site's own pages open inside; any other address is handed
 * to the system. Away from its start page, a button brings the tab back to it.
 */
@Composable
fun ControlledSiteWebView(modifier: Modifier, page: String, onTabRequest: () -> Unit) {
    val startUrl = mmwBaseUrl + page
    // Keyed on startUrl, so a new page argument resets the tracked address to its start.
    var currentUrl by remember(startUrl) { mutableStateOf(startUrl) }
    // Filled in by the factory, so the back button can reach the view it created.
    var webView by remember { mutableStateOf<WebView?>(null) }
    Column(modifier.fillMaxSize()) {
        // Because the strings are compared exactly, a start page that redirects to a different
        // address also shows the button.
        if (currentUrl != startUrl) {
            OutlinedButton(
                onClick = {
                    webView?.loadUrl(startUrl)
                    currentUrl = startUrl
                    onTabRequest()
                },
                modifier = Modifier.padding(8.dp),
                content = AllSectionsButton.content,
            )
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // Returning false lets the WebView load the site's own link itself.
                            if (request.url.toString().startsWith(mmwBaseUrl)) return false
                            // runCatching ignores the case where no app handles the URL, and
                            // returning true cancels the load inside the view.
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                            return true
                        }

                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            // This runs for every load, including redirects, so the back button
                            // follows the page actually shown.
                            currentUrl = url
                        }
                    }
                    loadUrl(startUrl)
                    webView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
