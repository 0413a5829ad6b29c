/*
 * Checks what the system Back does in MainActivity, decided by the URL last loaded in its WebView.
 * On home.php and the auth pages the activity finishes at once. Elsewhere Back first runs a script
 * in the page and waits for its callback: "handled" keeps the page, while "default" goes back in
 * WebView history, or finishes the activity when there is no history left.
 */
package com.evrorex.studypnt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackTest {

    /** Opens [url] and presses the system Back. */
    @Suppress("DEPRECATION")
    private fun backOn(url: String): MainActivity {
        val activity = launchApp(online = true).get()
        activity.webView().loadUrl(url)
        activity.onBackPressed()
        return activity
    }

    @Test
    fun backOnHomeAndAuthPagesFinishesTheActivity() {
        assertTrue(backOn("https://webapp.example/home.php").isFinishing)
        assertTrue(backOn("https://webapp.example/auth/login.php").isFinishing)
    }

    @Test
    fun backElsewhereAsksThePageFirstAndItsAnswerDecides() {
        val activity = backOn("https://webapp.example/wallet.php")
        val page = activity.shadowWebView()
        assertTrue(page.lastEvaluatedJavascript.contains("return 'handled'"))
        val answer = page.lastEvaluatedJavascriptCallback

        // The callback gets the script's result as JSON, hence the quotes around the string.
        answer.onReceiveValue("\"handled\"")
        assertEquals(0, page.goBackInvocations)
        assertFalse(activity.isFinishing)

        // Two entries leave one step back: the first "default" answer takes it with goBack, and
        // the next finds none left.
        page.pushEntryToHistory("https://webapp.example/games.php")
        page.pushEntryToHistory("https://webapp.example/wallet.php")
        answer.onReceiveValue("\"default\"")
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)

        // Back in history to the first page: no more history.
        answer.onReceiveValue("\"default\"")
        assertTrue(activity.isFinishing)
    }
}
