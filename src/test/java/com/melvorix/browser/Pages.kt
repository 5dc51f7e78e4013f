/*
 * Base for the Robolectric tests. launch must run first, since act and everything read through it
 * come from the activity it builds. Messages reach the host through the JavaScript interface named
 * bb on a WebView, followed by an idle. Replies are read back from the last script the host
 * evaluated in that view.
 */
package com.melvorix.browser

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Starts MainActivity and talks to the host as its pages do, through the bridge each page is given.
open class Pages {
    lateinit var act: MainActivity
    val host get() = act.host
    /**
     * The current tab comes from the tag of the first child of host.content.
     */
    val tab get() = (host.content.getChildAt(0).tag as TabHostPair).tab

    fun launch(intent: Intent? = null): MainActivity {
        // setup takes the activity through create, start and resume before it is returned.
        act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return act
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // posts {"id":..,"cmd":..} from the page shown in view, as window.bb.postMessage does
    fun send(view: WebView, json: String) {
        (shadowOf(view).getJavascriptInterface("bb") as PostMessageBridge).postMessage(json)
        idle()
    }

    fun chrome(json: String) = send(host.chrome, json)

    // the last message the host handed to the page's window.__bbRecv
    fun received(view: WebView = host.chrome): JSONObject {
        val js = shadowOf(view).lastEvaluatedJavascript
        // The host's script is window.__bbRecv called with one JSON string literal. nextValue
        // unquotes that literal, and JSONObject then parses the text inside it. Only the latest
        // reply is ever seen.
        return JSONObject(JSONTokener(js.removePrefix("window.__bbRecv(").removeSuffix(")")).nextValue() as String)
    }

    fun state() = received().getJSONObject("state")
}

// a page's request for camera or microphone, remembering how it was answered
class Req(private val from: String, private vararg val res: String) : android.webkit.PermissionRequest() {
    /**
     * Stays null until the host grants or denies; a grant records the resources joined with
     * commas.
     */
    var answer: String? = null
    override fun getOrigin(): android.net.Uri = android.net.Uri.parse(from)
    override fun getResources() = arrayOf(*res)
    override fun grant(granted: Array<String>) { answer = "grant " + granted.joinToString() }
    override fun deny() { answer = "deny" }
}

// a sub-resource or main-frame request as WebView hands it to shouldInterceptRequest
class Load(private val url: String, private val main: Boolean = false) : android.webkit.WebResourceRequest {
    override fun getUrl(): android.net.Uri = android.net.Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
