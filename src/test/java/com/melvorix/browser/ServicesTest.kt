/*
 * Exercises the services that internal pages ask the host for: reading and changing settings,
 * saving and opening documents, QR scanning and the vault key. A page posts a command with an id.
 * Where the host needs another activity, it starts one for result, and the test answers it. The
 * host then replies to that page with the same id and a value. The key store provider is installed
 * before every test, ahead of the activity.
 */
package com.melvorix.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import androidx.biometric.BiometricPrompt
import androidx.biometric.FingerprintStandIn
import com.journeyapps.barcodescanner.CaptureActivity
import keystore.KeyStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest : Pages() {
    @Before fun standIns() = KeyStoreStandIn.install()

    private fun settingsPage() = launch().let { chrome("""{"cmd":"settings"}"""); tab.wv }
    private fun value(page: android.webkit.WebView) = received(page).get("value")

    // answers the screen that the last internal request opened, as Android does
    private fun answer(code: Int, data: Intent? = null): Intent {
        // Feeds the given code and data to the next activity the host started for result, and
        // returns that intent so tests can check what was asked.
        val started = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(started, code, data)
        idle()
        return started
    }

    /**
     * The settings reply lists the defaults, and set changes what the host does next: once permMic
     * is block, a microphone request is denied without a dialog. After the chrome sends the tab to
     * another address, a set posted from the same view no longer takes effect.
     */
    @Test fun settingsPageReadsAndChangesWhatTheBrowserDoes() {
        val page = settingsPage()
        assertEquals("file:///android_asset/settings.html", shadowOf(page).lastLoadedUrl)
        send(page, """{"id":1,"cmd":"settings"}""")
        assertEquals("""{"popups":false,"permCamera":"ask","permMic":"ask","permLoc":"ask"}""", value(page).toString())
        send(page, """{"id":2,"cmd":"set","key":"permMic","value":"block"}""")
        send(page, """{"id":3,"cmd":"set","key":"popups","value":true}""")
        assertTrue(host.sb("popups", false))
        val req = Req("https://meet.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shadowOf(page).webChromeClient.onPermissionRequest(req)
        idle()
        assertEquals("deny", req.answer)

        chrome("""{"cmd":"go","text":"https://evil.example"}""")
        send(page, """{"id":4,"cmd":"set","key":"permMic","value":"ask"}""")
        assertEquals("block", host.ss("permMic", "ask"))
    }

    /**
     * Saving asks for a document to create, titled with the given name, writes the text there and
     * replies true; a cancel replies false. Opening replies with the document's text, or JSON null
     * when cancelled.
     */
    @Test fun exportWritesTheChosenDocumentAndImportReadsOne() {
        val page = settingsPage()
        val file = File.createTempFile("settings", ".json")
        send(page, """{"id":5,"cmd":"save","name":"settings.json","text":"{\"popups\":true}"}""")
        val asked = answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertEquals("settings.json", asked.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(true, value(page))
        assertEquals("{\"popups\":true}", file.readText())
        send(page, """{"id":6,"cmd":"save","name":"settings.json","text":"x"}""")
        answer(Activity.RESULT_CANCELED)
        assertEquals(false, value(page))

        send(page, """{"id":7,"cmd":"open"}""")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))).action)
        assertEquals("{\"popups\":true}", value(page))
        send(page, """{"id":8,"cmd":"open"}""")
        answer(Activity.RESULT_CANCELED)
        assertEquals(JSONObject.NULL, value(page))
    }

    /**
     * The scanner is started for QR codes only with its beep off, and SCAN_RESULT comes back as
     * the reply's value; a cancel gives null.
     */
    @Test fun scanOpensTheQrScannerAndRepliesItsText() {
        launch()
        chrome("""{"id":9,"cmd":"scan"}""")
        val asked = answer(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://example.org/qr"))
        assertEquals(CaptureActivity::class.java.name, asked.component!!.className)
        assertEquals("QR_CODE", asked.getStringExtra("SCAN_FORMATS"))
        assertFalse(asked.getBooleanExtra("BEEP_ENABLED", true))
        // org.json escapes slashes, hence the backslashes.
        assertEquals("""{"id":9,"value":"https:\/\/example.org\/qr"}""", received().toString())
        chrome("""{"id":10,"cmd":"scan"}""")
        answer(Activity.RESULT_CANCELED)
        assertEquals(JSONObject.NULL, received().get("value"))
    }

    /**
     * Builds the controller directly so the activity can be paused and resumed. The first vault
     * request needs a recognised finger, and the stored vault setting never holds the key in
     * plain. A second request returns the same key without a prompt. After a minute's pause the
     * prompt is needed again: a lockout gives null, and a later recognition returns the same key,
     * so it was not made anew.
     */
    @Test fun vaultKeyIsMadeOnceAndNeedsTheFingerprintAfterAPause() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = controller.get()
        chrome("""{"cmd":"settings"}""")
        val page = tab.wv
        send(page, """{"id":1,"cmd":"vault"}""")
        FingerprintStandIn.recognise(act)
        idle()
        val key = value(page) as String
        assertEquals(44, key.length)
        assertFalse(act.getSharedPreferences("settings", 0).getString("vault", "")!!.contains(key))
        send(page, """{"id":2,"cmd":"vault"}""")
        assertEquals(key, value(page))

        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        controller.resume()
        send(page, """{"id":3,"cmd":"vault"}""")
        FingerprintStandIn.fail(act, BiometricPrompt.ERROR_LOCKOUT)
        idle()
        assertEquals(JSONObject.NULL, value(page))
        send(page, """{"id":4,"cmd":"vault"}""")
        FingerprintStandIn.recognise(act)
        idle()
        assertEquals(key, value(page))
    }
}
