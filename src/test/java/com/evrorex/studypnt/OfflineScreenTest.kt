/*
 * Checks when MainActivity swaps the page for its offline screen, HTML loaded by
 * loadDataWithBaseURL that contains "No Internet". showsOfflinePageAfter notes the last such load
 * before an action and counts only a newer one. Covered are the page's retry call, main-frame
 * errors against subresource errors, SSL errors, and navigation while offline, where payment
 * schemes still start their app.
 */
package com.evrorex.studypnt

import android.net.http.SslError
import android.webkit.SslErrorHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineScreenTest {

    private val activity = launchApp(online = true).get()
    private val webView = activity.webView()
    private val client = webView.webViewClient

    private fun showsOfflinePageAfter(action: () -> Unit): Boolean {
        val before = activity.shadowWebView().lastLoadDataWithBaseURL
        action()
        // The check compares identity with the earlier load, not equal text, so an offline page
        // shown before the action does not count.
        return activity.showsNewOfflinePage(before)
    }

    @Test
    fun tryAgainLoadsTheStartUrlWhenOnlineAndShowsThePageAgainWhenOffline() {
        val session = activity.shadowWebView().getJavascriptInterface("AndroidSession") as MainActivity.SessionBridge
        setOnline(false)
        assertTrue(showsOfflinePageAfter { session.retryApp() })

        // about:blank first, so that START_URL as last loaded URL can only come from the retry,
        // not from the launch.
        webView.loadUrl("about:blank")
        setOnline(true)
        session.retryApp()
        assertEquals(START_URL, activity.shadowWebView().lastLoadedUrl)
    }

    @Test
    fun mainFrameFailuresShowTheOfflinePageAndSubresourceFailuresDoNot() {
        val page = "https://webapp.example/home.php"
        assertTrue(showsOfflinePageAfter { client.onReceivedError(webView, request(page), null) })
        assertTrue(showsOfflinePageAfter { client.onReceivedHttpError(webView, request(page), null) })
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The SslError itself is null; the check is that the handler's cancel is called and the
        // offline page shows.
        assertTrue(showsOfflinePageAfter { client.onReceivedSslError(webView, handler, null as SslError?) })
        assertTrue(cancelled)

        val image = request("https://webapp.example/logo.png", mainFrame = false)
        assertFalse(showsOfflinePageAfter { client.onReceivedError(webView, image, null) })
        assertFalse(showsOfflinePageAfter { client.onReceivedHttpError(webView, image, null) })
    }

    @Test
    fun offlineWebNavigationShowsTheOfflinePageButPaymentSchemesStillOpen() {
        setOnline(false)
        assertTrue(showsOfflinePageAfter {
            assertTrue(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/home.php")))
        })
        assertTrue(showsOfflinePageAfter { client.onPageStarted(webView, "https://webapp.example/home.php", null) })

        assertFalse(showsOfflinePageAfter {
            assertTrue(client.shouldOverrideUrlLoading(webView, request("upi://pay?pa=shop@bank")))
        })
        // A upi: link goes through the result launcher, so it shows up as an activity started for
        // a result.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
