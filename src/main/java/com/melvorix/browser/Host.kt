/*
 * Runs a browser built from WebViews: a fixed-height chrome page loaded from the app's assets sits
 * above a frame that shows one tab's WebView at a time. Pages under the assets prefix post JSON
 * commands through the "bb" bridge, and handle either routes them to the current tab or answers
 * with {"id","value"} replies. Every change to the tabs or to page progress ends in push, which
 * sends the whole tab state back to the chrome. One shared WebViewClient upgrades main-frame http
 * to https with a single http retry, gives blocked requests empty bodies and hides elements with
 * cosmetic CSS after load. A biometric-guarded key-store key seals the vault key kept in
 * preferences.
 */
package com.melvorix.browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

// The browser's heart: the chrome page, the tabs and what internal pages ask of the browser.
class Host(val act: MainActivity, val root: FrameLayout) {
    /**
     * Anything posted to this handler runs on the UI thread; the vault timer, the private-profile
     * task and the work after a blocked request are queued here.
     */
    val main = Handler(Looper.getMainLooper())
    val chrome = WebView(act)
    val content = FrameLayout(act)
    /**
     * This is set from the first message the chrome sends through the message listener; while it
     * is null, push falls back to PostMessageBridge.deliverToPage.
     */
    var chromeProxy: JavaScriptReplyProxy? = null
    var customView: View? = null
    var customCb: WebChromeClient.CustomViewCallback? = null
    /**
     * This one preferences file holds both the settings written by the "set" command and the
     * sealed vault key under VAULT.
     */
    private val prefs = act.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val tabs = ArrayList<Tab>()
    private var cur: Tab? = null
    /**
     * Tab ids start at 1 and are never reused, so a current id of 0 in pushed state means there is
     * no current tab.
     */
    private var nextId = 1
    /**
     * The unlocked vault key is cached here, so later vault requests are answered without a prompt
     * until it is cleared.
     */
    private var vaultKey: String? = null
    /**
     * The pause handler posts this VAULT_GRACE_MS after pausing and the resume handler withdraws
     * it, so it runs only when the app stays paused for the full 30 s.
     */
    private val clearVault = HostRunnable(this, 0)
    @Suppress("UNCHECKED_CAST")
    val blocker: Blocker by (lazy(HostSupplier(0, this)) as Lazy<Blocker>)
    @Suppress("UNCHECKED_CAST")
    private val inject: String by (lazy(HostSupplier(1, this)) as Lazy<String>)
    @Suppress("UNCHECKED_CAST")
    private val cosmetic: JSONObject by (lazy(HostSupplier(2, this)) as Lazy<JSONObject>)

    init {
        // The chrome height is 96 dp in pixels; for example, a density of 2.75 gives 264 px. The
        // content frame uses the same value as its top margin, so tabs begin right under the
        // chrome.
        val bar = (96 * act.resources.displayMetrics.density).toInt()
        chrome.settings.javaScriptEnabled = true
        // The chrome is bridged with a null tab, which is how handle later tells the chrome's
        // messages apart from a tab page's.
        bridge(chrome, null)
        chrome.loadUrl(ASSETS + "chrome.html")
        root.addView(chrome, FrameLayout.LayoutParams(MATCH_PARENT, bar, Gravity.TOP))
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { topMargin = bar })
    }

    fun sb(key: String, def: Boolean) = prefs.getBoolean(key, def)

    fun ss(key: String, def: String) = prefs.getString(key, def) ?: def

    fun isInternal(url: String?) = url != null && url.startsWith(ASSETS)

    /**
     * A non-blank argument always opens a tab. An empty one opens a blank tab only at launch and
     * only when no tabs exist, so a repeated empty intent adds nothing.
     */
    fun start(arg: String?, isLaunch: Boolean) {
        if (!arg.isNullOrBlank()) newTab(toUrl(arg), false, false, null)
        else if (isLaunch && tabs.isEmpty()) newTab(BLANK, false, false, null)
    }

    fun newTab(url: String, priv: Boolean, background: Boolean, transport: WebView.WebViewTransport?): Tab {
        val wv = WebView(act)
        val tab = Tab(nextId++, wv, priv)
        // Private tabs get the separate PRIVATE profile only where multi-profile WebView is
        // supported.
        if (priv && WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) WebViewCompat.setProfile(wv, PRIVATE)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.setSupportMultipleWindows(true)
        // The tag carries the tab, so the shared client and the long-press handler can tell which
        // tab a WebView belongs to.
        wv.tag = TabHostPair(tab, this, 0)
        wv.webViewClient = client
        wv.webChromeClient = BrowserChromeClient(tab, this)
        bridge(wv, tab)
        addScript(tab)
        wv.setOnLongClickListener { longPress(it) }
        tabs.add(tab)
        // For a popup, the new WebView is handed to the opener's transport instead of loading a
        // URL.
        if (transport != null) transport.webView = wv else load(tab, url)
        // A background tab only refreshes the chrome's tab list; the current tab stays on screen.
        if (background) push() else select(tab)
        return tab
    }

    fun select(tab: Tab) {
        cur = tab
        // The content frame holds exactly one tab's WebView at a time.
        content.removeAllViews()
        content.addView(tab.wv, MATCH_PARENT, MATCH_PARENT)
        // Window security and bar colours follow the selected tab's privacy, so switching back to
        // a normal tab undoes them.
        act.secure(tab.priv)
        act.systemBars(if (tab.priv) PRIVATE_BG else ContextCompat.getColor(act, R.color.bb_bg), tab.priv)
        push()
    }

    fun close(tab: Tab) {
        val i = tabs.indexOf(tab)
        if (i < 0) return
        tabs.removeAt(i)
        content.removeView(tab.wv)
        tab.wv.destroy()
        // When the last private tab is gone, a task naming the private profile is posted to run
        // after this call returns.
        if (tab.priv && tabs.none { it.priv }) main.post(HostTask(PRIVATE, 0, this))
        // Closing the only tab opens a fresh blank one. Closing the current tab selects the tab
        // that slid into its index, or else the new last tab; for example, closing index 2 of
        // three tabs selects index 1.
        when {
            tabs.isEmpty() -> newTab(BLANK, false, false, null)
            cur === tab -> select(tabs[minOf(i, tabs.size - 1)])
            else -> push()
        }
    }

    fun push() {
        val t = cur
        val list = JSONArray()
        // Every tab is listed as {"id","title","url","priv"}; the other fields describe only the
        // current tab and fall back to 0, "" or false when there is none.
        for (x in tabs) list.put(JSONObject().put("id", x.id).put("title", x.title).put("url", x.url).put("priv", x.priv))
        val state = JSONObject().put("tabs", list).put("current", t?.id ?: 0).put("url", t?.url ?: "")
            .put("title", t?.title ?: "").put("progress", (t?.progress ?: 0f).toDouble()).put("loading", t?.loading == true)
            .put("blocked", t?.blocked ?: 0).put("desktop", t?.desktop == true).put("shieldOff", t?.shieldOff == true)
            .put("priv", t?.priv == true)
        val json = JSONObject().put("state", state).toString()
        // postMessage returns Unit, so the fallback after ?: runs only while chromeProxy is still
        // null.
        chromeProxy?.postMessage(json) ?: PostMessageBridge.deliverToPage(chrome, json)
    }

    fun handle(view: WebView, tab: Tab?, json: String, reply: (String) -> Unit) {
        val m = JSONObject(json)
        // optInt gives 0 when a request has no id, so the reply then carries id 0.
        val id = m.optInt("id")
        val t = cur
        // Only the chrome's messages may drive the current tab; a tab page's message skips
        // chromeCommand and can use only the shared commands below.
        if (tab == null && t != null && chromeCommand(t, m)) return
        when (m.optString("cmd")) {
            "ready" -> push()
            "newTab" -> newTab(BLANK, m.optBoolean("priv"), false, null)
            "settings" -> if (tab == null) newTab(ASSETS + "settings.html", false, false, null)
                else resolve(reply, id, JSONObject().put("popups", sb("popups", false))
                    .put("permCamera", ss("permCamera", "ask")).put("permMic", ss("permMic", "ask"))
                    .put("permLoc", ss("permLoc", "ask")))
            "set" -> {
                val key = m.getString("key")
                val value = m.get("value")
                // Booleans are stored as booleans; any other value is stored as its string form (5
                // becomes "5"), and sb and ss read these back.
                prefs.edit().apply { if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }.apply()
            }
            "scan" -> act.scanQr(HostMapper(reply, id, 0))
            "save" -> {
                val text = m.getString("text")
                // The reply is true only when a document was chosen and the text was written to
                // it.
                act.saveCb = { uri -> HostMapper(reply, id, 1).invoke(uri != null && write(uri, text)) }
                act.createDoc.launch(m.optString("name"))
            }
            "open" -> {
                act.openCb = UriMapper(this, reply, id, 0)
                act.openDoc.launch(arrayOf("*/*"))
            }
            "vault" -> vault(id, reply)
        }
    }

    // what only the chrome asks, for the current tab; false when it is none of these
    private fun chromeCommand(t: Tab, m: JSONObject): Boolean {
        // Every known command returns true, even "tab" or "close" with an unknown id, so handle
        // does not process it a second time.
        when (m.optString("cmd")) {
            "go" -> load(t, toUrl(m.getString("text")))
            "back" -> t.wv.goBack()
            "forward" -> t.wv.goForward()
            "reload" -> t.wv.reload()
            "stop" -> t.wv.stopLoading()
            "tab" -> tabs.firstOrNull { it.id == m.getInt("id") }?.let { select(it) }
            "close" -> tabs.firstOrNull { it.id == m.getInt("id") }?.let { close(it) }
            "find" -> {
                t.findQ = m.optString("q")
                // An empty query clears the highlighted matches instead of searching.
                if (t.findQ.isEmpty()) t.wv.clearMatches() else t.wv.findAllAsync(t.findQ)
            }
            "findNext" -> t.wv.findNext(m.optBoolean("forward", true))
            "desktop" -> {
                t.desktop = !t.desktop
                // A null user agent restores WebView's default, which is how a second toggle
                // returns to the mobile agent.
                t.wv.settings.userAgentString = if (t.desktop) DESKTOP_UA else null
                t.wv.settings.useWideViewPort = t.desktop
                t.wv.settings.loadWithOverviewMode = t.desktop
                // The reload applies the new agent and viewport to the page already shown.
                t.wv.reload()
            }
            "shield" -> {
                t.shieldOff = !t.shieldOff
                // The document-start script is removed, and addScript puts it back only when the
                // shield is on; the reload then applies the change.
                t.script?.remove()
                t.script = null
                addScript(t)
                t.wv.reload()
            }
            else -> return false
        }
        return true
    }

    private fun write(uri: Uri, text: String) = try {
        // A null stream from the resolver throws at !!, and like any other write failure it yields
        // false.
        act.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
        true
    } catch (e: Exception) { false }

    // the random vault key, kept encrypted by a key-store key that a biometric unlock releases
    private fun vault(id: Int, reply: (String) -> Unit) {
        vaultKey?.let { resolveString(reply, id, it); return }
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The AES key is created once in the Android key store and needs user authentication,
            // so its cipher can be used only through the biometric prompt.
            if (!ks.containsAlias(VAULT)) KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
                init(KeyGenParameterSpec.Builder(VAULT, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true).build())
                generateKey()
            }
            // The stored blob is the IV followed by the ciphertext and its 128-bit GCM tag,
            // Base64-encoded without line breaks.
            val stored = prefs.getString(VAULT, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no stored blob the cipher encrypts a new key; otherwise it decrypts, reading
            // the first 12 bytes as the IV.
            if (stored == null) cipher.init(Cipher.ENCRYPT_MODE, ks.getKey(VAULT, null))
            else cipher.init(Cipher.DECRYPT_MODE, ks.getKey(VAULT, null), GCMParameterSpec(128, stored, 0, 12))
            // CryptoObject binds the prompt to this cipher. The callback receives the unlocked
            // cipher, or null, and a null is answered with null.
            BiometricPrompt(act, ContextCompat.getMainExecutor(act), PromptCallback { c ->
                try {
                    if (c == null) resolveString(reply, id, null)
                    else if (stored != null) HostCipherFunction(UriMapper(this, reply, id, 1), stored.copyOfRange(12, stored.size), 0).invoke(c)
                    else {
                        // 32 random bytes become a 44-character Base64 key, and sealing adds a
                        // 16-byte tag and the IV, giving 12 + 44 + 16 = 72 stored bytes.
                        val key = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
                        val sealed = c.iv + c.doFinal(key.toByteArray())
                        prefs.edit().putString(VAULT, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
                        storeVaultKey(this, reply, id, key)
                    }
                } catch (e: Exception) { resolveString(reply, id, null) }
            }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Unlock vault").setNegativeButtonText("Cancel").build(),
                BiometricPrompt.CryptoObject(cipher))
        } catch (e: Exception) { resolveString(reply, id, null) }
    }

    // internal pages post {"id","cmd",...} through a message listener where WebView has one, else the bridge
    private fun bridge(view: WebView, tab: Tab?) {
        // Where the message-listener feature is missing, a JavaScript interface named bb is added
        // instead.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            return view.addJavascriptInterface(PostMessageBridge(this, view, tab), "bb")
        // The listener accepts every origin but drops a message unless the frame's URL lies under
        // ASSETS, so only internal pages reach handle.
        WebViewCompat.addWebMessageListener(view, "bb", setOf("*")) { v, msg, _, _, proxy ->
            if (!isInternal(v.url)) return@addWebMessageListener
            // The latest proxy is kept so that push and later replies reach the same page.
            if (tab == null) chromeProxy = proxy else tab.proxy = proxy
            // A message without data is treated as an empty command.
            handle(v, tab, msg.data ?: "{}") { proxy.postMessage(it) }
        }
    }

    private fun addScript(tab: Tab) {
        // With the shield on and document-start scripts supported, inject runs before any page
        // script on every origin; otherwise onPageStarted evaluates it instead.
        if (!tab.shieldOff && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            tab.script = WebViewCompat.addDocumentStartJavaScript(tab.wv, inject, setOf("*"))
    }

    // main-frame http loads are tried as https first
    private fun load(tab: Tab, url: String) {
        val target = if (url.startsWith("http://")) "https://" + url.substring(7) else url
        // Only an upgraded target is recorded, and fallback acts on that URL alone.
        if (target != url) tab.upgradedUrl = target
        tab.url = target
        tab.wv.loadUrl(target)
    }

    // an upgraded load that failed is tried once more over http
    private fun fallback(view: WebView, failed: String) {
        val tab = (view.tag as TabHostPair).tab
        // Errors for any other URL are ignored, and clearing upgradedUrl makes the http retry
        // happen at most once.
        if (failed != tab.upgradedUrl) return
        tab.upgradedUrl = ""
        tab.url = "http://" + failed.substring(8)
        view.loadUrl(tab.url)
    }

    private val client = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            val url = req.url.toString()
            // Only main-frame http navigations are taken over to be upgraded; returning false lets
            // WebView load everything else itself.
            if (!req.isForMainFrame || !url.startsWith("http://")) return false
            load((view.tag as TabHostPair).tab, url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            val tab = (view.tag as TabHostPair).tab
            tab.url = url
            // The blocker and the cosmetic rules compare this page's requests against this host.
            tab.pageHost = blocker.hostOf(url)
            // Each new page starts its blocked count from zero.
            tab.blocked = 0
            tab.loading = true
            // Where no document-start script is registered, inject runs here instead, unless the
            // shield is off.
            if (!tab.shieldOff && tab.script == null) view.evaluateJavascript(inject, null)
            push()
        }

        override fun onPageFinished(view: WebView, url: String) {
            val tab = (view.tag as TabHostPair).tab
            tab.loading = false
            tab.title = view.title ?: ""
            // Cosmetic rules are looked up by the exact page host.
            val rules = cosmetic.optJSONArray(tab.pageHost)
            if (!tab.shieldOff && rules != null) {
                // The selectors join into one hiding rule; for example, .ad-banner and #sponsored
                // give .ad-banner,#sponsored{display:none!important}. JSONObject.quote turns it
                // into a JavaScript string literal.
                val css = (0 until rules.length()).joinToString(",") { rules.getString(it) } + "{display:none!important}"
                view.evaluateJavascript("(function(){var s=document.createElement('style');s.textContent=" +
                    JSONObject.quote(css) + ";document.documentElement.appendChild(s)})()", null)
            }
            push()
        }

        // WebView calls this off the UI thread, so the follow-up work is posted to main rather
        // than run here.
        override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
            val tab = (view.tag as TabHostPair).tab
            // Returning null lets the request go ahead; requests are checked only while the shield
            // is on.
            if (tab.shieldOff || !blocker.check(req.url.toString(), tab.pageHost)) return null
            tab.blocked++
            main.post(HostRunnable(this@Host, 1))
            // A blocked request gets an empty text/plain body instead of a network load.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
            // Errors in subresources never trigger the http fallback.
            if (req.isForMainFrame) fallback(view, req.url.toString())
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // A certificate error is always refused, and an upgraded URL is then retried over
            // http.
            handler.cancel()
            fallback(view, error.url)
        }
    }

    private fun longPress(v: View): Boolean {
        val tab = (v.tag as TabHostPair).tab
        val hit = (v as WebView).hitTestResult
        // When there is no URL under the finger, the long press is left to WebView.
        val url = hit.extra ?: return false
        // Links offer three actions and images two; kind tells the listener which list was shown.
        val (items, kind) = when (hit.type) {
            WebView.HitTestResult.SRC_ANCHOR_TYPE -> arrayOf("Open in background tab", "Open in private tab", "Copy link") to 0
            WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ->
                arrayOf("Download image", "Open image") to 1
            else -> return false
        }
        AlertDialog.Builder(act).setTitle(url).setItems(items, TabClickListener(this, url, tab, kind)).show()
        return true
    }

    fun hideCustom() {
        val v = customView ?: return
        root.removeView(v)
        customView = null
        chrome.visibility = View.VISIBLE
        content.visibility = View.VISIBLE
        customCb?.onCustomViewHidden()
        customCb = null
    }

    /**
     * Returning true means the app shows the dialog itself; the page waits until the result is
     * confirmed or cancelled.
     */
    fun jsAlert(m: String, r: JsResult): Boolean {
        // The cancel listener answers the result when the dialog is dismissed without pressing a
        // button.
        AlertDialog.Builder(act).setMessage(m).setPositiveButton(android.R.string.ok, JsResultClickListener(r, 0))
            .setOnCancelListener(JsResultCancelListener(r, 0)).show()
        return true
    }

    fun jsConfirm(m: String, r: JsResult): Boolean {
        AlertDialog.Builder(act).setMessage(m).setPositiveButton(android.R.string.ok, JsResultClickListener(r, 1))
            .setNegativeButton(android.R.string.cancel, JsResultClickListener(r, 2))
            .setOnCancelListener(JsResultCancelListener(r, 1)).show()
        return true
    }

    /**
     * The prompt starts with the page's default text, or empty text when none is given.
     */
    fun jsPrompt(m: String, dv: String?, r: JsPromptResult): Boolean {
        val edit = EditText(act)
        edit.setText(dv ?: "")
        AlertDialog.Builder(act).setMessage(m).setView(edit).setPositiveButton(android.R.string.ok, PromptClickListener(r, 0, edit))
            .setNegativeButton(android.R.string.cancel, DialogClickListener(0, r))
            .setOnCancelListener(DialogCancelListener(0, r)).show()
        return true
    }

    /**
     * Back first leaves fullscreen, then goes back in the current tab; returning false lets the
     * activity handle it.
     */
    fun onBack(): Boolean {
        val wv = cur?.wv
        return when {
            customView != null -> { hideCustom(); true }
            wv != null && wv.canGoBack() -> { wv.goBack(); true }
            else -> false
        }
    }

    fun onPause() {
        chrome.onPause()
        for (t in tabs) t.wv.onPause()
        main.postDelayed(clearVault, VAULT_GRACE_MS)
    }

    fun onResume() {
        main.removeCallbacks(clearVault)
        chrome.onResume()
        for (t in tabs) t.wv.onResume()
    }

    fun destroy() {
        // Dropping every pending post first stops queued tasks, such as the vault timer, from
        // running against destroyed WebViews.
        main.removeCallbacksAndMessages(null)
        for (t in tabs) t.wv.destroy()
        tabs.clear()
        chrome.destroy()
    }

    companion object {
        /**
         * Only pages whose URL starts with this prefix are treated as internal.
         */
        const val ASSETS = "file:///android_asset/"
        const val BLANK = "about:blank"
        const val PRIVATE = "private"
        const val VAULT = "vault"
        const val VAULT_GRACE_MS = 30_000L
        const val SEARCH = "https://duckduckgo.com/?q="
        const val DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
        val PRIVATE_BG = Color.rgb(0x2b, 0x1f, 0x45)

        // an address as typed, a host name or else words to search for
        private fun toUrl(text: String): String {
            val t = text.trim()
            return when {
                t.contains("://") || t.startsWith("about:") -> t
                !t.contains(' ') && t.contains('.') -> "https://$t"
                else -> SEARCH + Uri.encode(t)
            }
        }

        // the reply {"id","value"} to a page's request
        private fun resolve(reply: (String) -> Any?, id: Int, value: Any?): Any? =
            reply(JSONObject().put("id", id).put("value", value ?: JSONObject.NULL).toString())

        /**
         * This reads a whole asset file as text.
         */
        private fun asset(host: Host, name: String) = host.act.assets.open(name).bufferedReader().use { it.readText() }

        @JvmStatic
        fun resolveString(reply: (String) -> Any?, id: Int, value: String?) = resolve(reply, id, value)

        @JvmStatic
        fun resolveBoolean(reply: (String) -> Any?, id: Int, value: Boolean) = resolve(reply, id, value)

        /**
         * A missing URI or a read failure is answered with null.
         */
        @JvmStatic
        fun readFileResult(host: Host, reply: (String) -> Any?, id: Int, uri: Uri?): Any? = resolveString(reply, id,
            try { uri?.let { host.act.contentResolver.openInputStream(it)!!.bufferedReader().use { r -> r.readText() } } }
            catch (e: Exception) { null })

        @JvmStatic
        fun storeVaultKey(host: Host, reply: (String) -> Any?, id: Int, key: String): Any? {
            host.vaultKey = key
            return resolveString(reply, id, key)
        }

        @JvmStatic
        fun clearVaultKey(host: Host) { host.vaultKey = null }

        /**
         * The output of doFinal is passed to reply as bare text, not wrapped in an {"id","value"}
         * object.
         */
        @JvmStatic
        fun applyCipher(reply: (String) -> Any?, bytes: ByteArray, cipher: Cipher): Any? = reply(String(cipher.doFinal(bytes)))

        @JvmStatic
        fun pushState(host: Host) = host.push()

        @JvmStatic
        fun createBlocker(host: Host) = Blocker(host.act)

        @JvmStatic
        fun readInjectSource(host: Host) = asset(host, "inject.js")

        @JvmStatic
        fun loadCosmeticJson(host: Host) = JSONObject(asset(host, "cosmetic.json"))

        /**
         * Deleting the named profile removes its stored data; the host argument is not used.
         */
        @JvmStatic
        fun deletePrivateProfile(host: Host, name: String) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) ProfileStore.getInstance().deleteProfile(name)
        }

        /**
         * For a link: 0 opens a background tab with the pressed tab's privacy, 1 opens a private
         * foreground tab, and any other value copies the URL.
         */
        @JvmStatic
        fun longPressAction(host: Host, url: String, tab: Tab, d: DialogInterface, which: Int) {
            when (which) {
                0 -> host.newTab(url, tab.priv, true, null)
                1 -> host.newTab(url, true, false, null)
                else -> (host.act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(url, url))
            }
        }

        /**
         * For an image: 0 downloads it into the public Downloads folder using the tab's cookies
         * and user agent; any other value loads it in the same tab through load.
         */
        @JvmStatic
        fun longPressDownload(host: Host, url: String, tab: Tab, d: DialogInterface, which: Int) {
            if (which != 0) return host.load(tab, url)
            val req = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", tab.wv.settings.userAgentString)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null))
            (host.act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
        }

        @JvmStatic
        fun confirmJsAlert(r: JsResult, d: DialogInterface, which: Int) = r.confirm()

        @JvmStatic
        fun dismissJsAlert(r: JsResult, d: DialogInterface) = r.cancel()

        @JvmStatic
        fun confirmJsConfirm(r: JsResult, d: DialogInterface, which: Int) = r.confirm()

        @JvmStatic
        fun cancelJsConfirmButton(r: JsResult, d: DialogInterface, which: Int) = r.cancel()

        @JvmStatic
        fun dismissJsConfirm(r: JsResult, d: DialogInterface) = r.cancel()

        @JvmStatic
        fun confirmJsPromptInput(r: JsPromptResult, edit: EditText, d: DialogInterface, which: Int) = r.confirm(edit.text.toString())

        @JvmStatic
        fun cancelJsPromptButton(r: JsPromptResult, d: DialogInterface, which: Int) = r.cancel()

        @JvmStatic
        fun cancelJsPromptDialog(r: JsPromptResult, d: DialogInterface) = r.cancel()
    }
}
