/*
 * Connects one tab's WebView events to that tab's state and to the shared host. Progress and title
 * changes update the Tab and then call host.push(). Popups become new tabs. Fullscreen video is
 * shown on host.root in place of the browser UI. Camera, microphone and location requests check a
 * host setting (host.ss), may show an AlertDialog, and may ask for Android runtime permissions
 * through host.act.perms. In each of those cases host.act.permCb is stored before the launch so
 * the result can answer the web request. The companion functions take the dialog's
 * (DialogInterface, which) arguments and answer the pending request.
 */
package com.melvorix.browser

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat

class BrowserChromeClient(private val tab: Tab, private val host: Host) : WebChromeClient() {

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, msg: Message): Boolean {
        // programmatic popups (no user gesture) are refused while the popups setting is on
        if (!isUserGesture && host.sb("popups", false)) return false
        // open the popup as a new tab with the same privacy mode, instead of a
        // floating webview over our chrome
        host.newTab("about:blank", tab.priv, false, msg.obj as WebView.WebViewTransport)
        // The message goes back to WebView, which finishes opening the popup through the transport
        // handed to newTab. Returning true tells WebView that a window was created.
        msg.sendToTarget()
        return true
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        // WebView reports 0–100; the tab keeps a 0–1 fraction, so 45 becomes 0.45.
        tab.progress = progress / 100f
        // Loading is only set here, never cleared; at 100 the flag keeps whatever value it already
        // had.
        if (progress < 100) tab.loading = true
        host.push()
    }

    override fun onReceivedTitle(view: WebView, title: String?) { tab.title = title ?: ""; host.push() }

    override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>,
                                   params: FileChooserParams): Boolean {
        // WebView waits for every chooser callback to be answered, so an earlier pending one gets
        // null before it is replaced.
        host.act.filePathCb?.onReceiveValue(null)
        host.act.filePathCb = cb
        return try {
            // If the intent cannot be launched, the stored callback is dropped and false is
            // returned, so WebView knows no chooser was opened.
            host.act.chooser.launch(params.createIntent()); true
        } catch (e: Exception) { host.act.filePathCb = null; false }
    }

    override fun onPermissionRequest(req: PermissionRequest) {
        // handled on the main thread, where the dialog is shown
        host.main.post(HostTask(host, req))
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // A "block" setting answers at once with a denial that WebView does not retain.
        if (host.ss("permLoc", "ask") == "block") { callback.invoke(origin, false, false); return }
        AlertDialog.Builder(host.act).setMessage(Uri.parse(origin).host + " → location")
            .setPositiveButton("Allow", PermissionClickListener(host, callback, origin))
            .setNegativeButton("Block", PromptClickListener(callback, 1, origin))
            .setOnCancelListener(GeolocationCancelListener(origin, callback)).show()
    }

    // fullscreen video
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // The view and its callback are kept on the host so they stay reachable after this call
        // returns.
        host.customView = view; host.customCb = callback
        host.chrome.visibility = View.GONE
        host.content.visibility = View.GONE
        // The video fills the root in both directions.
        host.root.addView(view, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    override fun onHideCustomView() { host.hideCustom() }

    // JS dialogs are shown by the host
    override fun onJsAlert(v: WebView, u: String, m: String, r: JsResult) = host.jsAlert(m, r)
    override fun onJsConfirm(v: WebView, u: String, m: String, r: JsResult) = host.jsConfirm(m, r)
    override fun onJsPrompt(v: WebView, u: String, m: String, dv: String?, r: JsPromptResult): Boolean {
        return host.jsPrompt(m, dv, r)
    }

    companion object {
        // Web permissions: camera/mic are asked for when their setting is "ask"; anything else is denied.
        @JvmStatic
        fun handlePermissionRequest(host: Host, req: PermissionRequest) {
            // internal pages are granted without asking
            if (host.isInternal(req.origin.toString())) { req.grant(req.resources); return }
            // granted holds the labels shown in the dialog; android holds the matching Android
            // permission names for the runtime request.
            val granted = ArrayList<String>()
            val android = ArrayList<String>()
            // For example, camera plus mic with permCamera "ask" and permMic "block" gives granted
            // = ["camera"], and the dialog reads "host → camera".
            for (r in req.resources) when (r) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    if (host.ss("permCamera", "ask") == "ask")
                        { granted.add("camera"); android.add(Manifest.permission.CAMERA) }
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    if (host.ss("permMic", "ask") == "ask")
                        { granted.add("microphone"); android.add(Manifest.permission.RECORD_AUDIO) }
                // other resources add nothing to the prompt
            }
            // With nothing askable, the request is denied rather than left pending.
            if (granted.isEmpty()) { req.deny(); return } // the request must be answered explicitly
            AlertDialog.Builder(host.act).setMessage(req.origin.host + " → " + granted.joinToString(" + "))
                .setPositiveButton("Allow", PermissionClickListener(android, req, host))
                .setNegativeButton("Block", DialogClickListener(1, req))
                .setOnCancelListener(DialogCancelListener(1, req)).show()
        }

        @JvmStatic
        fun onPermissionResourcesClick(android: ArrayList<String>, req: PermissionRequest, host: Host, d: DialogInterface, which: Int) {
            // Only the permissions the app does not yet hold are requested; if all are held, the
            // request is granted straight away.
            val need = android.filter {
                ContextCompat.checkSelfPermission(host.act, it) != PackageManager.PERMISSION_GRANTED }
            // The grant covers the whole req.resources list, not just the entries that were
            // collected into android.
            if (need.isEmpty()) req.grant(req.resources)
            else {
                // The callback is stored before launching so the permission result can grant or
                // deny this request.
                host.act.permCb = { ok -> if (ok) req.grant(req.resources) else req.deny() }
                host.act.perms.launch(need.toTypedArray())
            }
        }

        @JvmStatic
        fun onPermissionRequestClick(req: PermissionRequest, d: DialogInterface, which: Int) = req.deny()

        @JvmStatic
        fun onPermissionRequestCancel(req: PermissionRequest, d: DialogInterface) = req.deny()

        @JvmStatic
        fun onGeolocationHostClick(host: Host, callback: GeolocationPermissions.Callback, origin: String, d: DialogInterface, which: Int) {
            // runtime location permission; the grant is never retained by WebView
            if (ContextCompat.checkSelfPermission(host.act, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The third argument is false, so WebView does not remember this grant for later
                // requests.
                callback.invoke(origin, true, false)
            } else {
                // If fine location is missing, both fine and coarse are requested, and the stored
                // callback carries the origin needed for the answer.
                host.act.permCb = HostCipherFunction(callback, origin, 1)
                host.act.perms.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }

        @JvmStatic
        fun onGeolocationResult(callback: GeolocationPermissions.Callback, origin: String, ok: Boolean): Any =
            callback.invoke(origin, ok, false)

        @JvmStatic
        fun onGeolocationClick(callback: GeolocationPermissions.Callback, origin: String, d: DialogInterface, which: Int) =
            callback.invoke(origin, false, false)

        @JvmStatic
        fun onGeolocationCancel(callback: GeolocationPermissions.Callback, origin: String, d: DialogInterface) =
            callback.invoke(origin, false, false)
    }
}
