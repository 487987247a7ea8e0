package eu.evlerex.jalranex.ui.compose

/**
 * Platform set-up of the native web view that a WebView composable hands to onCreated.
 */
expect fun setupNativeWebView(nativeWebView: Any)
