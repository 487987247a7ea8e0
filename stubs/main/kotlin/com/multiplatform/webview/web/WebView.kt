// Stand-in for compose-webview-multiplatform's WebView composable (not served here for Android):
// an Android android.webkit.WebView shown through AndroidView.
package com.multiplatform.webview.web

import android.graphics.Bitmap
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.multiplatform.webview.jsbridge.WebViewJsBridge

/**
 * Shows [state]'s content in a native web view and loads it again whenever the content changes.
 * The loading state follows the page's start and finish; [navigator] and
 * [webViewJsBridge] are attached to the native view, and [onCreated] receives it once created.
 */
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    navigator: WebViewNavigator = rememberWebViewNavigator(),
    webViewJsBridge: WebViewJsBridge? = null,
    onCreated: (android.webkit.WebView) -> Unit = {}
) {
    var nativeWebView by remember { mutableStateOf<android.webkit.WebView?>(null) }

    AndroidView(
        factory = { context ->
            android.webkit.WebView(context).apply {
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: android.webkit.WebView, url: String?, favicon: Bitmap?) {
                        state.loadingState = LoadingState.Loading
                    }

                    override fun onPageFinished(view: android.webkit.WebView, url: String?) {
                        // The page's own scripts have run; the bridge's shim joins them now.
                        webViewJsBridge?.injectShim(view)
                        state.loadingState = LoadingState.Finished
                    }
                }
                state.webSettings.applyTo(settings)
                navigator.webView = this
                webViewJsBridge?.attach(this, navigator)
                onCreated(this)
                nativeWebView = this
            }
        },
        modifier = modifier,
        update = { view -> state.webSettings.applyTo(view.settings) }
    )

    LaunchedEffect(nativeWebView, state.content) {
        val view = nativeWebView ?: return@LaunchedEffect
        when (val content = state.content) {
            is WebContent.Url -> view.loadUrl(content.url)
            is WebContent.Data -> view.loadDataWithBaseURL(content.baseUrl, content.data, "text/html", "utf-8", null)
        }
    }

    DisposableEffect(navigator) {
        onDispose {
            if (navigator.webView === nativeWebView) navigator.webView = null
        }
    }
}
