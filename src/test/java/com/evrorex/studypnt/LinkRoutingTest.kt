/*
 * Checks how the WebView's client routes a navigation by host. A false result from
 * shouldOverrideUrlLoading lets the WebView load the URL. A true result means the app handled it
 * by starting an ACTION_VIEW intent in another app. Both the request form and the older String
 * form are covered, and a URL that no app resolves still returns true.
 */
package com.evrorex.studypnt

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkRoutingTest {

    private val activity = launchApp(online = true).get()
    private val webView = activity.webView()
    private val client = webView.webViewClient

    @Test
    fun appHostAndItsSubdomainsStayInTheWebViewOtherHostsOpenInAnotherApp() {
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/home.php")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pay.webapp.example/deposit")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // xwebapp.example only ends with the app host's name and is still sent out, so a subdomain
        // match needs the dot in front.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://xwebapp.example/")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://xwebapp.example/", started.dataString)
    }

    @Suppress("DEPRECATION")
    @Test
    fun theOlderCallbackAlsoSendsOtherHostsToAnotherApp() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/home.php"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"))
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun anOtherHostThatNoAppOpensShowsTheToastAndStillCountsAsHandled() {
        // With checkActivities(true), Robolectric refuses intents that no registered activity
        // resolves, as a phone without a matching app would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        assertEquals("No supported payment app found", ShadowToast.getTextOfLatestToast())
    }
}
