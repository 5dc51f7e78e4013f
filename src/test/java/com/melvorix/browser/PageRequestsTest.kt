/*
 * Drives the current tab's chrome client the way WebView would, then checks how the host answers
 * each kind of page request: camera and microphone, location, file upload, fullscreen video,
 * script dialogs and the long-press menu. Each step follows the same order. The test makes the
 * client call and idles the main looper so posted work runs. It then presses or cancels the latest
 * dialog. Where the host needs Android's own permission, the test feeds an answer back to the
 * prompt the host started. Outcomes are read afterwards from Req.answer or the location callback,
 * so this order of calls matters.
 */
package com.melvorix.browser

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest : Pages() {
    /**
     * Read anew on each use from the current tab's WebView, so it follows whichever tab is shown.
     */
    private val client get() = shadowOf(tab.wv).webChromeClient
    /**
     * Always the most recently shown dialog, so each request must be answered before the next one
     * shows its own.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Idles after the click so that work the host posts from the button handler has run before the
     * test asserts, such as answering the request.
     */
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun cancel() { dialog().cancel(); idle() }
    /**
     * Marks the permissions as already granted to the app, so the host can answer without starting
     * Android's prompt.
     */
    private fun grantAndroid(vararg p: String) = shadowOf(act.application).grantPermissions(*p)

    // answers the runtime permission prompt that the perms launcher raised, as Android does
    private fun answerAndroid(granted: Boolean, interrupted: Boolean = false) {
        // Takes the intent the host started for Android's permission prompt.
        val asked = shadowOf(act).nextStartedActivityForResult.intent
        // An interrupted request comes back with empty name and result arrays, as Android reports
        // it; otherwise every asked name is returned.
        val names = if (interrupted) arrayOf() else asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // One result per name: 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (granted) 0 else -1 }))
        idle()
    }

    /**
     * Returns the same request so its answer can be read after the idle.
     */
    private fun ask(req: Req): Req { client.onPermissionRequest(req); idle(); return req }

    /**
     * Without Android's permissions, the first request only shows the dialog, and it is left open.
     * Its message joins the origin's host with the asked resources. Once Android allows both, the
     * positive button grants them in the order asked, while the negative button and a cancel both
     * deny.
     */
    @Test fun cameraAndMicrophoneAreAskedForThenGrantedOrDenied() {
        launch()
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        ask(Req("https://meet.example", *both))
        assertEquals("meet.example → camera + microphone", shadowOf(dialog()).message.toString())
        grantAndroid(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        var req = ask(Req("https://meet.example", *both))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("grant " + both.joinToString(), req.answer)
        req = ask(Req("https://meet.example", *both)); press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("deny", req.answer)
        req = ask(Req("https://meet.example", *both)); cancel()
        assertEquals("deny", req.answer)
    }

    /**
     * Android has not allowed the resource, so the positive button first asks Android for the
     * matching permission, RECORD_AUDIO for audio. The request stays unanswered until Android
     * replies: granted gives a grant, and denied or interrupted gives a deny.
     */
    @Test fun androidIsAskedWhenItHasNotAllowedYet() {
        launch()
        var req = ask(Req("https://meet.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        press(DialogInterface.BUTTON_POSITIVE)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(act).lastRequestedPermission.requestedPermissions)
        assertNull(req.answer)
        answerAndroid(true)
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, req.answer)
        req = ask(Req("https://meet.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        press(DialogInterface.BUTTON_POSITIVE)
        answerAndroid(false)
        assertEquals("deny", req.answer)
        req = ask(Req("https://meet.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        press(DialogInterface.BUTTON_POSITIVE)
        answerAndroid(true, interrupted = true)
        assertEquals("deny", req.answer)
    }

    @Test fun blockedOrUnknownResourcesAreDeniedAndInternalPagesGranted() {
        launch()
        // commit writes synchronously, so the next request already sees the block.
        act.getSharedPreferences("settings", 0).edit().putString("permCamera", "block").commit()
        val last = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("deny", ask(Req("https://meet.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)).answer)
        assertEquals("deny", ask(Req("https://meet.example", PermissionRequest.RESOURCE_MIDI_SYSEX)).answer)
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            ask(Req("file:///android_asset/settings.html", PermissionRequest.RESOURCE_VIDEO_CAPTURE)).answer)
    }

    /**
     * Each prompt adds one answer, in order. Positive, then Android granting, gives true. Negative
     * gives false, and a cancel gives false. Positive with Android already allowing gives true
     * with no prompt. With permLoc set to block, the answer is false and no dialog shows.
     */
    @Test fun locationFollowsItsSettingTheDialogAndAndroid() {
        launch()
        val answers = ArrayList<Boolean>()
        // Stands in for GeolocationPermissions.Callback; only the allow flag is kept.
        val cb = { _: String, allow: Boolean, _: Boolean -> answers.add(allow); Unit }
        client.onGeolocationPermissionsShowPrompt("https://maps.example", cb)
        assertEquals("maps.example → location", shadowOf(dialog()).message.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        answerAndroid(true)
        client.onGeolocationPermissionsShowPrompt("https://maps.example", cb)
        press(DialogInterface.BUTTON_NEGATIVE)
        client.onGeolocationPermissionsShowPrompt("https://maps.example", cb)
        cancel()
        grantAndroid(Manifest.permission.ACCESS_FINE_LOCATION)
        client.onGeolocationPermissionsShowPrompt("https://maps.example", cb)
        press(DialogInterface.BUTTON_POSITIVE)
        act.getSharedPreferences("settings", 0).edit().putString("permLoc", "block").commit()
        client.onGeolocationPermissionsShowPrompt("https://maps.example", cb)
        assertEquals(listOf(true, false, false, true, false), answers)
    }

    /**
     * Replaces the parser of chooser results for this test only.
     */
    @Config(shadows = [ChooserResult::class])
    @Test fun fileUploadReturnsTheChosenFilesToThePage() {
        launch()
        val got = ArrayList<Any?>()
        fun params(intent: () -> Intent) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = intent()
        }
        val params = params { Intent(Intent.ACTION_GET_CONTENT).setType("image/*") }
        assertTrue(client.onShowFileChooser(tab.wv, { got.add(it) }, params))
        // A second chooser opens before the first is answered; the first callback ends up with
        // null, and only the second receives the chosen file.
        assertTrue(client.onShowFileChooser(tab.wv, { got.add(it?.toList()) }, params))
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val file = Uri.parse("content://media/1")
        // Goes through ChooserResult, so RESULT_OK with data becomes a one-element array.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(null, listOf(file)), got)
        val broken = params { throw IllegalStateException() }
        // If the chooser intent cannot be made, the client returns false and the host keeps no
        // pending callback.
        assertFalse(client.onShowFileChooser(tab.wv, { got.add(it) }, broken))
        assertNull(act.filePathCb)
    }

    /**
     * Showing the custom view hides both the chrome and the content and attaches the video to the
     * activity root. Hiding it removes the video, shows the chrome again and calls the page's
     * callback exactly once.
     */
    @Test fun fullscreenVideoCoversTheRootUntilHidden() {
        launch()
        val video = View(act)
        var hidden = 0
        client.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, host.chrome.visibility)
        assertEquals(View.GONE, host.content.visibility)
        assertEquals(act.root, video.parent)
        client.onHideCustomView()
        assertEquals(View.VISIBLE, host.chrome.visibility)
        assertNull(video.parent)
        assertEquals(1, hidden)
    }

    /**
     * Eight results are answered in turn: alert OK, alert cancelled, confirm OK, confirm negative,
     * confirm cancelled, prompt OK with edited text, prompt negative and prompt cancelled. Only
     * the three confirmed ones reach the receiver: two with no text, and the prompt with Bob. The
     * other five are marked cancelled.
     */
    @Test fun jsDialogsAnswerThePage() {
        launch()
        val confirmed = ArrayList<String?>()
        val results = ArrayList<JsPromptResult>()
        // Records the string when the receiver is called, and keeps the result so its cancelled
        // state can be checked.
        fun result() = JsPromptResult { confirmed.add((it as JsPromptResult).stringResult) }.also { results.add(it) }
        client.onJsAlert(tab.wv, "", "hi", result()); press(DialogInterface.BUTTON_POSITIVE)
        client.onJsAlert(tab.wv, "", "hi", result()); cancel()
        client.onJsConfirm(tab.wv, "", "sure?", result()); press(DialogInterface.BUTTON_POSITIVE)
        client.onJsConfirm(tab.wv, "", "sure?", result()); press(DialogInterface.BUTTON_NEGATIVE)
        client.onJsConfirm(tab.wv, "", "sure?", result()); cancel()
        client.onJsPrompt(tab.wv, "", "name?", "Ann", result())
        // The prompt's dialog view is a text field prefilled with the page's default value.
        val edit = shadowOf(dialog()).view as EditText
        assertEquals("Ann", edit.text.toString())
        edit.setText("Bob"); press(DialogInterface.BUTTON_POSITIVE)
        client.onJsPrompt(tab.wv, "", "name?", null, result()); press(DialogInterface.BUTTON_NEGATIVE)
        client.onJsPrompt(tab.wv, "", "name?", null, result()); cancel()
        assertEquals(listOf(null, null, "Bob"), confirmed)
        assertEquals(listOf(false, true, false, true, true, false, true, true), results.map { shadowOf(it).wasCancelled() })
    }

    /**
     * Long presses go to the first tab's WebView with a faked hit result. On a link, item 0 opens
     * a new tab that stays in the background, item 1 opens a private tab that becomes current, and
     * item 2 copies the URL. On an image, item 0 queues a download and item 1 loads the image in
     * the same tab. An unknown hit shows no menu.
     */
    @Test fun longPressOffersLinkAndImageMenus() {
        launch()
        val first = tab
        fun longPress(type: Int, url: String?) {
            shadowOf(first.wv).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
            shadowOf(first.wv).onLongClickListener.onLongClick(first.wv)
        }
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/link")
        shadowOf(dialog()).clickOnItem(0)
        // The ready command makes the host push its state, so the tab count can be read.
        chrome("""{"cmd":"ready"}""")
        assertEquals(2, state().getJSONArray("tabs").length())
        assertEquals(first, tab)
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/link")
        shadowOf(dialog()).clickOnItem(2)
        val clip = act.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("https://example.org/link", clip.getItemAt(0).text)
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/link")
        shadowOf(dialog()).clickOnItem(1)
        assertTrue(tab.priv)

        // Returns to the first tab, since the private tab became current.
        chrome("""{"cmd":"tab","id":${first.id}}""")
        longPress(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/cat.png")
        shadowOf(dialog()).clickOnItem(0)
        val dm = shadowOf(act.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("https://example.org/cat.png"), request.uri)
        // The download carries the tab's own user agent and is named after the URL's last path
        // segment.
        assertEquals(first.wv.settings.userAgentString, request.requestHeaders.first { it.first == "User-Agent" }.second)
        assertTrue(request.destination.toString().endsWith("Download/cat.png"))
        longPress(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/cat.png")
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("https://example.org/cat.png", shadowOf(first.wv).lastLoadedUrl)
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        longPress(WebView.HitTestResult.UNKNOWN_TYPE, null)
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog())
    }
}

// WebView's own parser of chooser results, which Robolectric's WebView does not have
@Implements(WebChromeClient.FileChooserParams::class)
class ChooserResult {
    companion object {
        /**
         * Gives a one-element array with the data Uri only for RESULT_OK with a Uri present;
         * RESULT_CANCELED, or RESULT_OK without data, gives null.
         */
        @JvmStatic @Implementation
        fun parseResult(code: Int, data: Intent?) = if (code == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}
