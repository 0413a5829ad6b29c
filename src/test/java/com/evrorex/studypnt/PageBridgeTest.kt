/*
 * Checks the two native bridges the page uses. A JavaScript alert becomes a native dialog titled
 * Mama567. The AndroidShare interface's sharePage starts a "Share via" chooser around a plain-text
 * send intent that carries the subject and the text.
 */
package com.evrorex.studypnt

import android.content.DialogInterface
import android.content.Intent
import android.webkit.JsResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {

    private val activity = launchApp(online = true).get()
    private val webView = activity.webView()

    @Test
    fun pageAlertShowsANativeDialogWhoseOkOrCancelConfirmsIt() {
        val confirmed = mutableListOf<Boolean>()
        // onJsAlert must return true, telling the WebView the app shows the alert itself; each
        // JsResult records whether it ended confirmed.
        fun alert(message: String) = assertTrue(
            webView.webChromeClient!!.onJsAlert(webView, START_URL, message, JsResult { confirmed += it.result })
        )

        alert("Deposit saved")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Mama567", shadowOf(dialog).title)
        assertEquals("Deposit saved", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs the queued click handling on the main looper before the next alert starts.
        idle()

        alert("Again")
        // Cancelling the dialog must also confirm the alert, so both recorded results are true.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertEquals(listOf(true, true), confirmed)
    }

    @Test
    fun sharePageOpensAShareViaChooserAroundATextIntent() {
        val share = activity.shadowWebView().getJavascriptInterface("AndroidShare") as MainActivity.WebAppInterface
        share.sharePage("Deposit", "https://webapp.example/deposit.php")
        val sent = chooserOf(shadowOf(activity).nextStartedActivity, "Share via")
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals("Deposit", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://webapp.example/deposit.php", sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
