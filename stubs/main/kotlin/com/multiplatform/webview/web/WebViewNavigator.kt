// Stand-in for compose-webview-multiplatform's WebViewNavigator (not served here for Android):
// runs JavaScript in the web view it is attached to.
package com.multiplatform.webview.web

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Acts on the web view it is given by [WebView]; calls made before that are dropped.
 */
class WebViewNavigator {
    internal var webView: android.webkit.WebView? = null

    /**
     * Runs [script] in the current page.
     */
    fun evaluateJavaScript(script: String) {
        webView?.evaluateJavascript(script, null)
    }
}

@Composable
fun rememberWebViewNavigator(): WebViewNavigator = remember { WebViewNavigator() }
