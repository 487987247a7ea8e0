// Stand-in for compose-webview-multiplatform's JS bridge (com.multiplatform.webview.jsbridge, not
// served here for Android). The page calls window.kmpJsBridge.callNative(methodName, params,
// callback); the bridge hands each call to the registered IJsMessageHandler of that name and passes
// the handler's answer back to the page's callback.
package com.multiplatform.webview.jsbridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.multiplatform.webview.web.WebViewNavigator
import org.json.JSONObject

/**
 * One call from the page: the handler's [methodName] and its [params] (JSON text for an object).
 */
data class JsMessage(
    val callbackId: Int,
    val methodName: String,
    val params: String
)

/**
 * Answers the page's calls of [methodName].
 */
interface IJsMessageHandler {
    fun methodName(): String

    fun handle(message: JsMessage, navigator: WebViewNavigator?, callback: (String) -> Unit)
}

/**
 * Holds the registered handlers and, once attached to a web view, gives the page its
 * window.kmpJsBridge object.
 */
class WebViewJsBridge {
    private val handlers = mutableMapOf<String, IJsMessageHandler>()
    private var navigator: WebViewNavigator? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(handler: IJsMessageHandler) {
        handlers[handler.methodName()] = handler
    }

    /**
     * The object the page reaches as window.kmpJsBridgeNative. JavaScript calls it on a
     * background thread, so each call is handed on to the main thread.
     */
    inner class NativeInterface {
        @JavascriptInterface
        fun call(methodName: String, params: String, callbackId: Int) {
            mainHandler.post { dispatch(JsMessage(callbackId, methodName, params)) }
        }
    }

    internal fun attach(webView: android.webkit.WebView, navigator: WebViewNavigator) {
        this.navigator = navigator
        webView.addJavascriptInterface(NativeInterface(), NATIVE_NAME)
    }

    internal fun injectShim(webView: android.webkit.WebView) {
        webView.evaluateJavascript(SHIM, null)
    }

    private fun dispatch(message: JsMessage) {
        val handler = handlers[message.methodName]
        if (handler == null) {
            println("WebViewJsBridge: no handler for ${message.methodName}")
            return
        }
        handler.handle(message, navigator) { result ->
            if (message.callbackId >= 0) {
                navigator?.evaluateJavaScript(
                    "window.kmpJsBridge.onCallback(${message.callbackId}, ${JSONObject.quote(result)});"
                )
            }
        }
    }

    private companion object {
        const val NATIVE_NAME = "kmpJsBridgeNative"

        // Objects are sent as JSON text; a function callback is kept here until the answer comes.
        val SHIM = """
            (function() {
                if (window.kmpJsBridge) return;
                var callbacks = {};
                var nextId = 0;
                window.kmpJsBridge = {
                    callNative: function(methodName, params, callback) {
                        var id = -1;
                        if (typeof callback === 'function') {
                            id = nextId++;
                            callbacks[id] = callback;
                        }
                        var text = (typeof params === 'string') ? params : JSON.stringify(params);
                        window.$NATIVE_NAME.call(methodName, text === undefined ? '' : text, id);
                    },
                    onCallback: function(id, data) {
                        var callback = callbacks[id];
                        delete callbacks[id];
                        if (callback) callback(data);
                    }
                };
            })();
        """.trimIndent()
    }
}

@Composable
fun rememberWebViewJsBridge(): WebViewJsBridge = remember { WebViewJsBridge() }
