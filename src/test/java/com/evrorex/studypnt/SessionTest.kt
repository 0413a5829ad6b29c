/*
 * Checks the login that the page saves through the AndroidSession bridge into the
 * persistent_web_session preferences, and how the client uses it. After each page load, the saved
 * mobile and token go into the script the page runs. While a saved login is restored on login.php,
 * the WebView stays transparent until the page calls showWebView. A tapped logout link, or
 * markManualLogout, removes the saved login and sets a flag that clearSession removes.
 */
package com.evrorex.studypnt

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val activity = launchApp(online = true).get()
    private val webView = activity.webView()
    private val client = webView.webViewClient
    private val session = activity.shadowWebView().getJavascriptInterface("AndroidSession") as MainActivity.SessionBridge
    private val prefs = activity.getSharedPreferences("persistent_web_session", Context.MODE_PRIVATE)

    private val login = "https://webapp.example/auth/login.php"

    private fun assertSaved(mobile: String?, token: String?) {
        assertEquals(mobile, prefs.getString("mobile", null))
        assertEquals(token, prefs.getString("token", null))
    }

    @Test
    fun savedLoginIsKeptAndHandedToTheSessionScriptAfterEachPageLoad() {
        session.saveSession("9876543210", "tok-1")
        assertSaved("9876543210", "tok-1")
        client.onPageFinished(webView, "https://webapp.example/home.php")
        val script = activity.shadowWebView().lastEvaluatedJavascript
        assertTrue(script.contains("var savedMobile = \"9876543210\";"))
        assertTrue(script.contains("var savedToken = \"tok-1\";"))
    }

    @Test
    fun blankCredentialsLeaveASavedLoginAsItWas() {
        session.saveSession("9876543210", "tok-1")
        // A blank or whitespace-only mobile or token is not saved, and it does not erase the saved
        // pair either.
        session.saveSession("", "tok-2")
        session.saveSession("9000000000", " ")
        assertSaved("9876543210", "tok-1")
    }

    @Test
    fun authPageStaysHiddenWhileASavedLoginIsRestoredAndShowsOtherwise() {
        client.onPageStarted(webView, login, null)
        assertEquals(1f, webView.alpha)

        session.saveSession("9876543210", "tok-1")
        client.onPageStarted(webView, login, null)
        client.onPageFinished(webView, login)
        assertEquals(0f, webView.alpha)
        session.showWebView()
        assertEquals(1f, webView.alpha)

        // logged_out=1 in the query keeps the page visible even with a saved login.
        client.onPageStarted(webView, "$login?logged_out=1", null)
        assertEquals(1f, webView.alpha)

        client.onPageStarted(webView, login, null)
        // A load that finishes on a page other than login.php shows the WebView again.
        client.onPageFinished(webView, "https://webapp.example/home.php")
        assertEquals(1f, webView.alpha)
    }

    @Test
    fun tappedLogoutLinkRemovesTheSavedLoginAndSetsTheManualLogoutFlagButARedirectDoesNot() {
        val logout = "https://webapp.example/auth/logout.php"
        session.saveSession("9876543210", "tok-1")
        // Without a gesture the request counts as a redirect, which leaves the saved login and the
        // flag alone.
        client.shouldOverrideUrlLoading(webView, request(logout))
        assertSaved("9876543210", "tok-1")
        assertFalse(session.isManualLogoutBlocked())

        // The tapped link still loads in the WebView, so the result is false.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(logout, gesture = true)))
        assertSaved(null, null)
        assertTrue(session.isManualLogoutBlocked())
    }

    @Test
    fun pageMarkedLogoutActsAsTheTapAndClearSessionRemovesTheFlag() {
        session.saveSession("9876543210", "tok-1")
        session.markManualLogout()
        assertSaved(null, null)
        assertTrue(session.isManualLogoutBlocked())

        session.clearSession()
        assertFalse(session.isManualLogoutBlocked())
        // After clearSession, a new login is saved as given.
        session.saveSession("9000000000", "tok-2")
        assertSaved("9000000000", "tok-2")
    }
}
