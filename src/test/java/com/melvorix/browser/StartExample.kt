/*
 * Picks the launch intent from the first property set, in the order view, send, search, and falls
 * back to ACTION_MAIN. It prints once after launch. It then calls the tab's WebViewClient itself
 * for the start and finish of the URL the tab loaded, printing after each.
 */
package com.melvorix.browser

import android.content.Intent
import android.net.Uri
import keystore.KeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the browser under Robolectric, its host here (see README):
//   mvn -B -q test -Dtest=StartExample [-Dview=URL | -Dsend=TEXT | -Dsearch=WORDS]
// and prints each state the host pushes to the chrome with the current tab's loaded URL while
// that tab's page starts and finishes loading.
@RunWith(RobolectricTestRunner::class)
class StartExample : Pages() {
    private fun show() = println("state " + state() + "\nloaded " + shadowOf(tab.wv).lastLoadedUrl)

    @Test fun start() {
        // Installed before launch, as in the other tests, so the key store provider exists when
        // the activity is created.
        KeyStoreStandIn.install()
        val view = System.getProperty("view")
        val send = System.getProperty("send")
        val search = System.getProperty("search")
        launch(when {
            view != null -> Intent(Intent.ACTION_VIEW, Uri.parse(view))
            send != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, send)
            search != null -> Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", search)
            else -> Intent(Intent.ACTION_MAIN)
        })
        show()
        val url = shadowOf(tab.wv).lastLoadedUrl
        shadowOf(tab.wv).webViewClient.onPageStarted(tab.wv, url, null)
        show()
        shadowOf(tab.wv).webViewClient.onPageFinished(tab.wv, url)
        show()
    }
}
