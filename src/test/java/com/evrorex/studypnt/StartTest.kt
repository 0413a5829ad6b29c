/*
 * Checks how MainActivity starts. Online, it enables JavaScript, DOM storage and cookies and loads
 * START_URL. Offline, it loads no URL and shows the offline page. When recreated from saved state,
 * it restores the WebView's history instead of loading afresh.
 */
package com.evrorex.studypnt

import android.os.Bundle
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun onlineStartLoadsTheStartUrlWithJavaScriptStorageAndCookies() {
        val activity = launchApp(online = true).get()
        val settings = activity.webView().settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(START_URL, activity.shadowWebView().lastLoadedUrl)
    }

    @Test
    fun offlineStartShowsTheNoInternetPage() {
        val activity = launchApp(online = false).get()
        // Offline there is no URL load at all, only the loaded offline data.
        assertNull(activity.shadowWebView().lastLoadedUrl)
        assertTrue(activity.showsNewOfflinePage(null))
    }

    @Test
    fun recreatedWithSavedStateRestoresHistoryWithoutAFreshLoad() {
        val saved = Bundle()
        val first = launchApp(online = true)
        first.get().shadowWebView().pushEntryToHistory("https://webapp.example/wallet.php")
        // The Bundle carries the WebView's history with wallet.php on top, and the new activity
        // gets that history back.
        first.saveInstanceState(saved)
        val activity = launchApp(online = true, savedState = saved).get()
        // A fresh load would have made the start URL the last one loaded.
        assertEquals("https://webapp.example/wallet.php", activity.shadowWebView().lastLoadedUrl)
    }
}
