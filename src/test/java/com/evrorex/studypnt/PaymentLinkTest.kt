/*
 * Checks how the WebView client opens payment links in other apps. An intent: URL is parsed into
 * the intent it describes, with its component and selector cleared and BROWSABLE added. When no
 * app takes that intent, its browser_fallback_url opens, or else its package's store page. upi:
 * links go through a "Pay with" chooser started for a result, and other schemes through a
 * "Complete payment with" chooser.
 */
package com.evrorex.studypnt

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentLinkTest {

    private val activity = launchApp(online = true).get()
    private val webView = activity.webView()
    private val client = webView.webViewClient

    private fun open(url: String) = assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))

    /** A phone with a browser and a store, but without the payment app. */
    private fun withoutThePaymentApp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).checkActivities(true)
        // Only this browser resolves, and only for https and market data, so an intent bound to
        // com.pay.app finds no activity while the fallback and store links do.
        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            addDataScheme("market")
        })
    }

    @Test
    fun intentLinkStartsItsAppWithComponentAndSelectorCleared() {
        // Android keeps a selector only on an intent without a package.
        open("intent://pay?am=10#Intent;scheme=upi;component=com.pay.app/.Hidden;SEL;package=com.other.app;end")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("upi://pay?am=10", started.dataString)
        assertNull(started.component)
        assertNull(started.selector)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun intentLinkThatNoAppTakesOpensItsFallbackUrlElseItsStorePage() {
        withoutThePaymentApp()
        // The fallback URL is percent-encoded in the link and opens decoded.
        open("intent://pay#Intent;scheme=upi;package=com.pay.app;S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end")
        assertEquals("https://pay.example/web", shadowOf(activity).nextStartedActivity.dataString)

        open("intent://pay#Intent;scheme=upi;package=com.pay.app;end")
        assertEquals("market://details?id=com.pay.app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun upiLinkOpensThePayWithChooserThroughTheResultLauncher() {
        open("upi://pay?pa=shop@bank&am=10")
        // ForResult: the upi chooser goes through the registered result launcher, unlike the
        // chooser for other schemes below.
        val payment = chooserOf(shadowOf(activity).nextStartedActivityForResult.intent, "Pay with")
        assertEquals(Intent.ACTION_VIEW, payment.action)
        assertEquals("upi://pay?pa=shop@bank&am=10", payment.dataString)
    }

    @Test
    fun otherSchemeOpensTheCompletePaymentWithChooser() {
        open("paytmmp://pay?pa=shop@bank")
        val payment = chooserOf(shadowOf(activity).nextStartedActivity, "Complete payment with")
        assertEquals("paytmmp://pay?pa=shop@bank", payment.dataString)
    }
}
