/*
 * Drives MainActivity and Host end to end under Robolectric: launch and intents, the chrome's
 * browsing commands, the tab life cycle and popups, private tabs, back handling and activity
 * life-cycle calls. Results are read from the shadow WebViews and from the state object that push
 * sends to the chrome. A "ready" command makes Host push, so tests send it before counting tabs.
 */
package com.melvorix.browser

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest : Pages() {
    private fun loaded(wv: WebView = tab.wv) = shadowOf(wv).lastLoadedUrl
    private fun tabCount() = state().getJSONArray("tabs").length()

    @Test fun launchShowsChromeAndOneBlankTabOnTheBackground() {
        launch()
        assertEquals("file:///android_asset/chrome.html", loaded(host.chrome))
        chrome("""{"cmd":"ready"}""")
        assertEquals(1, tabCount())
        assertEquals("about:blank", loaded())
        // The root is padded by the system-bar insets except at the bottom, where the 50 px
        // keyboard inset wins over the 4 px bar inset.
        assertEquals(ContextCompat.getColor(act, R.color.bb_bg), (act.root.background as ColorDrawable).color)
        ViewCompat.dispatchApplyWindowInsets(act.root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 50)).build())
        assertEquals(listOf(1, 2, 3, 50), act.root.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    }

    @Test fun intentsFromOutsideOpenTheirUrlOrASearch() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")))
        assertEquals("https://example.org/a", loaded())
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello world"))
        // Shared text becomes a search, with the space encoded as %20.
        assertEquals("https://duckduckgo.com/?q=hello%20world", loaded())
        // The fresh activity starts with a blank tab, and the web-search intent delivered to it
        // adds a second one.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = controller.get()
        controller.newIntent(Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "hello world"))
        assertEquals("https://duckduckgo.com/?q=hello%20world", loaded())
        chrome("""{"cmd":"ready"}""")
        assertEquals(2, tabCount())
    }

    @Test fun theChromeBrowsesTheCurrentTab() {
        launch()
        chrome("""{"cmd":"go","text":"example.org"}""")
        assertEquals("https://example.org", loaded())
        chrome("""{"cmd":"go","text":"two words"}""")
        assertEquals("https://duckduckgo.com/?q=two%20words", loaded())
        chrome("""{"cmd":"go","text":"about:blank"}""")
        assertEquals("about:blank", loaded())
        shadowOf(tab.wv).run { pushEntryToHistory("https://a.example"); pushEntryToHistory("https://b.example") }
        for (cmd in listOf("back", "forward", "reload", "stop")) chrome("""{"cmd":"$cmd"}""")
        shadowOf(tab.wv).run { assertEquals(listOf(1, 1, 1), listOf(goBackInvocations, goForwardInvocations, reloadInvocations)) }
        val client = shadowOf(tab.wv).webChromeClient
        // A progress of 45 is pushed as 0.45, alongside the loading flag and the tab's new title.
        client.onProgressChanged(tab.wv, 45)
        client.onReceivedTitle(tab.wv, "Example")
        assertEquals(0.45, state().getDouble("progress"), 0.001)
        assertTrue(state().getBoolean("loading"))
        assertEquals("Example", state().getJSONArray("tabs").getJSONObject(0).getString("title"))
    }

    @Test fun tabsOpenSwitchCloseAndPopupsBecomeTabs() {
        launch()
        val first = tab
        chrome("""{"cmd":"newTab","priv":false}""")
        val second = tab
        assertNotSame(first, second)
        chrome("""{"cmd":"tab","id":${first.id}}""")
        assertSame(first, tab)
        // Closing the current first tab selects the second and destroys the first one's WebView.
        chrome("""{"cmd":"close","id":${first.id}}""")
        assertSame(second, tab)
        assertTrue(shadowOf(first.wv).wasDestroyCalled())
        // Closing the only remaining tab leaves one fresh blank tab.
        chrome("""{"cmd":"close","id":${second.id}}""")
        assertEquals(1, tabCount())
        assertEquals("about:blank", loaded())

        val opener = tab
        val transport = WebView(act).WebViewTransport()
        val msg = Message.obtain(host.main, 0, transport)
        // A user-gesture window request becomes a new non-private tab whose WebView goes into the
        // transport.
        assertTrue(shadowOf(opener.wv).webChromeClient.onCreateWindow(opener.wv, false, true, msg))
        assertSame(tab.wv, transport.webView)
        assertFalse(tab.priv)
        act.getSharedPreferences("settings", 0).edit().putBoolean("popups", true).commit()
        // With the popups setting true, a request made without a user gesture is refused and adds
        // no tab.
        assertFalse(shadowOf(tab.wv).webChromeClient.onCreateWindow(tab.wv, false, false, Message.obtain(host.main, 0, transport)))
        assertEquals(2, tabCount())
    }

    @Test fun privateTabsSecureTheWindowAndDarkenTheBars() {
        launch()
        val normal = tab
        chrome("""{"cmd":"newTab","priv":true}""")
        assertTrue(tab.priv)
        // A private tab sets FLAG_SECURE and the private bar colour; selecting the normal tab
        // clears both.
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(Host.PRIVATE_BG, (act.root.background as ColorDrawable).color)
        chrome("""{"cmd":"tab","id":${normal.id}}""")
        assertEquals(0, act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(ContextCompat.getColor(act, R.color.bb_bg), (act.root.background as ColorDrawable).color)
    }

    @Test fun backLeavesFullscreenThenGoesBackThenLeavesTheApp() {
        launch()
        val video = View(act)
        var hidden = false
        shadowOf(tab.wv).webChromeClient.onShowCustomView(video) { hidden = true }
        // The first back hides the fullscreen view, the second goes back in history, and only the
        // third moves the task to the back.
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, host.content.visibility)
        shadowOf(tab.wv).run { pushEntryToHistory("https://a.example"); pushEntryToHistory("https://b.example") }
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(tab.wv).goBackInvocations)
        assertFalse(shadowOf(act).isTaskMovedToBack)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test fun pauseResumeAndDestroyReachTheWebViews() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = controller.get()
        val wv = tab.wv
        // Pause, resume and destroy on the activity reach the tab's WebView, and destroy also
        // reaches the chrome.
        controller.pause()
        assertTrue(shadowOf(wv).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(wv).wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(shadowOf(wv).wasDestroyCalled())
        assertTrue(shadowOf(host.chrome).wasDestroyCalled())
    }
}
