// Stand-in for compose-webview-multiplatform (io.github.kevinnzou:compose-webview-multiplatform),
// which is not served here for Android: the web view state, its content, loading state and
// settings, with only the members the app calls.
package com.multiplatform.webview.web

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * What a web view shows: a page loaded from [Url], or [Data] (HTML) loaded with a base URL.
 */
sealed class WebContent {
    data class Url(val url: String) : WebContent()

    data class Data(val data: String, val baseUrl: String?) : WebContent()
}

/**
 * Whether the page has loaded, as reported by the Android WebView's client.
 */
sealed class LoadingState {
    /** Nothing has loaded yet, or a page is loading. */
    data object Loading : LoadingState()

    /** The page has finished loading. */
    data object Finished : LoadingState()
}

/**
 * Android-only settings, applied to the native view's [android.webkit.WebSettings].
 */
class AndroidWebSettings {
    var domStorageEnabled: Boolean = false
    var allowFileAccess: Boolean = false
}

/**
 * Settings of a web view; they take effect when the web view is created or updated.
 */
class WebSettings {
    var isJavaScriptEnabled: Boolean = true
    var customUserAgentString: String? = null
    val androidWebSettings: AndroidWebSettings = AndroidWebSettings()

    internal fun applyTo(settings: android.webkit.WebSettings) {
        settings.javaScriptEnabled = isJavaScriptEnabled
        customUserAgentString?.let { settings.userAgentString = it }
        settings.domStorageEnabled = androidWebSettings.domStorageEnabled
        settings.allowFileAccess = androidWebSettings.allowFileAccess
    }
}

/**
 * State of one web view: the content it must show, its loading state and its settings.
 */
class WebViewState(content: WebContent) {
    var content: WebContent by mutableStateOf(content)

    var loadingState: LoadingState by mutableStateOf(LoadingState.Loading)
        internal set

    /** True until the current page has finished loading. */
    val isLoading: Boolean
        get() = loadingState !is LoadingState.Finished

    val webSettings: WebSettings = WebSettings()
}

/**
 * A state that loads [url]; a new URL on a later composition replaces the content and is loaded.
 */
@Composable
fun rememberWebViewState(url: String): WebViewState =
    remember { WebViewState(WebContent.Url(url)) }.apply { content = WebContent.Url(url) }

/**
 * A state that shows the HTML [data] with [baseUrl] as its origin; new data is loaded in place.
 */
@Composable
fun rememberWebViewStateWithHTMLData(data: String, baseUrl: String? = null): WebViewState =
    remember { WebViewState(WebContent.Data(data, baseUrl)) }.apply { content = WebContent.Data(data, baseUrl) }
