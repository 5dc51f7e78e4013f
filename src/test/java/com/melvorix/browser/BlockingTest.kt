/*
 * Checks blocking, https upgrading and the chrome's per-tab commands by calling the shared
 * WebViewClient's callbacks directly on the launched tab's WebView. open simulates a page start,
 * intercept simulates a subresource request, and refused is a connection error used to trigger the
 * http fallback. blockerRules tests Blocker on its own.
 */
package com.melvorix.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockingTest : Pages() {
    private val client get() = shadowOf(tab.wv).webViewClient
    private fun open(url: String) = client.onPageStarted(tab.wv, url, null)
    private val refused = object : android.webkit.WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "refused"
    }
    private fun intercept(url: String) = client.shouldInterceptRequest(tab.wv, Load(url))

    /**
     * Opening example.com resets the count. The ad host and the third-party facebook script are
     * blocked, while the exception subdomain and first-party content pass. idle runs the posted
     * work, so state shows 2 blocked.
     */
    @Test fun blockedRequestsGetAnEmptyAnswerAndAreCounted() {
        launch()
        open("https://www.example.com/")
        val answer = intercept("https://ads.doubleclick.net/pixel.gif")
        // A read of -1 at once shows the body is empty.
        assertEquals(-1, answer!!.data.read())
        assertNotNull(intercept("https://connect.facebook.net/sdk.js"))
        assertNull(intercept("https://safe.doubleclick.net/x.js"))
        assertNull(intercept("https://www.example.com/logo.png"))
        idle()
        assertEquals(2, state().getInt("blocked"))
        // On a facebook.net page the same script is first party, so it passes and the fresh count
        // stays 0.
        open("https://www.facebook.net/")
        assertNull(intercept("https://connect.facebook.net/sdk.js"))
        assertEquals(0, tab.blocked)
    }

    /**
     * Turning the shield off reloads once, evaluates nothing at page start and lets the ad
     * through; a second toggle restores blocking.
     */
    @Test fun theShieldTurnsBlockingAndScriptsOffForTheTab() {
        launch()
        chrome("""{"cmd":"shield"}""")
        assertTrue(tab.shieldOff)
        assertEquals(1, shadowOf(tab.wv).reloadInvocations)
        open("https://www.example.com/")
        assertNull(shadowOf(tab.wv).lastEvaluatedJavascript)
        assertNull(intercept("https://ads.doubleclick.net/pixel.gif"))
        chrome("""{"cmd":"shield"}""")
        assertFalse(tab.shieldOff)
        assertNotNull(intercept("https://ads.doubleclick.net/pixel.gif"))
    }

    @Test fun theInjectScriptRunsAtStartAndCosmeticRulesAtFinish() {
        launch()
        open("https://www.example.com/")
        // Seeing the inject source here shows that onPageStarted took the evaluateJavascript path,
        // which it uses when no document-start script is registered.
        assertTrue(shadowOf(tab.wv).lastEvaluatedJavascript.contains("window.gtag"))
        client.onPageFinished(tab.wv, "https://www.example.com/")
        // The selectors for the page host are joined into one hiding rule at page finish.
        assertTrue(shadowOf(tab.wv).lastEvaluatedJavascript.contains(".ad-banner,#sponsored{display:none!important}"))
    }

    /**
     * The true argument marks a main-frame request, which is the only kind that falls back.
     */
    @Test fun httpIsUpgradedAndFallsBackOnceWhenHttpsFails() {
        launch()
        chrome("""{"cmd":"go","text":"http://example.org/x"}""")
        assertEquals("https://example.org/x", shadowOf(tab.wv).lastLoadedUrl)
        client.onReceivedError(tab.wv, Load("https://example.org/x", true), refused)
        assertEquals("http://example.org/x", shadowOf(tab.wv).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(tab.wv, Load("http://example.net/", true)))
        assertEquals("https://example.net/", shadowOf(tab.wv).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(tab.wv, Load("https://example.net/b", true)))
        client.onReceivedError(tab.wv, Load("https://example.net/", true), refused)
        // The first error falls back and clears the upgraded URL, so the repeated error loads
        // nothing new.
        client.onReceivedError(tab.wv, Load("https://example.net/", true), refused)
        assertEquals("http://example.net/", shadowOf(tab.wv).lastLoadedUrl)
        // An error on a URL that was never the upgraded one is ignored.
        client.onReceivedError(tab.wv, Load("https://example.org/other", true), refused)
        assertEquals("http://example.net/", shadowOf(tab.wv).lastLoadedUrl)
    }

    @Test fun desktopSiteSwitchesTheUserAgentAndViewport() {
        launch()
        val mobile = tab.wv.settings.userAgentString
        chrome("""{"cmd":"desktop"}""")
        assertTrue(tab.wv.settings.userAgentString.contains("X11"))
        assertTrue(tab.wv.settings.useWideViewPort)
        assertEquals(1, shadowOf(tab.wv).reloadInvocations)
        // The second toggle sets the agent to null, which restores the mobile default captured
        // before.
        chrome("""{"cmd":"desktop"}""")
        assertEquals(mobile, tab.wv.settings.userAgentString)
        assertFalse(tab.wv.settings.useWideViewPort)
    }

    @Test fun findSearchesTheTabAndAnEmptyQueryClears() {
        launch()
        chrome("""{"cmd":"find","q":"needle"}""")
        assertEquals("needle", tab.findQ)
        chrome("""{"cmd":"findNext","forward":false}""")
        chrome("""{"cmd":"find","q":""}""")
        assertEquals("", tab.findQ)
    }

    @Test fun blockerRules() {
        val b = Blocker(RuntimeEnvironment.getApplication())
        // an exception beats the blocked parent domain, which covers its other subdomains
        assertFalse(b.check("https://safe.doubleclick.net/a.js", "www.example.com"))
        assertTrue(b.check("https://ads.doubleclick.net/a.js", "www.example.com"))
        assertTrue(b.check("https://doubleclick.net/a.js", null))
        // hostsTP.txt hosts only as third party
        assertTrue(b.check("https://connect.facebook.net/sdk.js", "www.example.com"))
        assertFalse(b.check("https://connect.facebook.net/sdk.js", "www.facebook.net"))
        // path rules of a host and its subdomains
        assertTrue(b.check("https://cdn.example.com/ads/1.png", "cdn.example.com"))
        assertFalse(b.check("https://cdn.example.com/img/1.png", "cdn.example.com"))
        // first-party urls match only substring rules longer than 12 characters
        assertFalse(b.check("https://shop.example/ads/1.png", "shop.example"))
        assertTrue(b.check("https://shop.example/ads/1.png", "other.example"))
        assertTrue(b.check("https://shop.example/tracking/pixel", "shop.example"))
        assertFalse(b.check("https://shop.example/collect?x=1", "shop.example"))
        assertTrue(b.check("https://shop.example/collect?x=1", "other.example"))
        // The host is lower-cased and stripped of user info and port; an IPv6 host keeps its
        // brackets, and text with no scheme gives "".
        assertEquals("host.example", b.hostOf("https://user:pw@Host.Example:8080/p?q#f"))
        assertEquals("[::1]", b.hostOf("http://[::1]/x"))
        assertEquals("", b.hostOf("no scheme"))
    }
}
