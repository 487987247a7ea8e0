/*
 * Android side of setupNativeWebView: when given a WebView, its downloads open through an
 * ACTION_VIEW intent, and any other object is ignored.
 */
package eu.evlerex.jalranex.ui.compose

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

actual fun setupNativeWebView(nativeWebView: Any) {
    if (nativeWebView is WebView) {
        nativeWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Lets startActivity work even when the view's context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                nativeWebView.context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
