package com.melvorix.browser

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

// JavaScript bridge for internal pages; each message is handled on the main thread.
class PostMessageBridge(
    private val host: Host,
    private val view: WebView,
    private val tab: Tab?
) {
    companion object {
        // Hand a reply to the page's window.__bbRecv receiver.
        fun deliverToPage(v: WebView, json: String) {
            // quote turns the reply into one JavaScript string literal, so the page receives it as
            // a single argument.
            v.evaluateJavascript("window.__bbRecv(" + JSONObject.quote(json) + ")", null)
        }
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        // Bridge calls arrive off the main thread, and WebView methods such as view.url must run
        // on it.
        host.main.post {
            // only internal pages may use the bridge
            if (!host.isInternal(view.url)) return@post
            // a null tab means the message comes from the chrome itself
            if (tab == null) host.chromeProxy = null
            host.handle(view, tab, json) { reply: String -> deliverToPage(view, reply) }
        }
    }
}
