/*
 * Checks the script MainActivity hands the page after a upi: payment returns. pay starts the
 * payment, feeds Robolectric a result for the intent that was started for a result, and returns
 * the last evaluated script. The payment app's answer comes as a query-like "response" extra, or
 * in the data URI when that extra is missing.
 */
package com.evrorex.studypnt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentResultTest {

    private val activity = launchApp(online = true).get()
    private val webView = activity.webView()

    /** Pays through a upi: link; the payment app answers; returns the script handed to the page. */
    private fun pay(resultCode: Int, data: Intent?): String {
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("upi://pay?pa=shop@bank")))
        // receiveResult needs the very intent that was started, so the result reaches the handler
        // registered for it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        idle()
        return activity.shadowWebView().lastEvaluatedJavascript
    }

    private fun response(value: String) = Intent().putExtra("response", value)

    private fun assertPayload(script: String, status: String, utr: String, message: String) {
        assertTrue(script, script.contains("status: '$status'"))
        assertTrue(script, script.contains("utr: '$utr'"))
        assertTrue(script, script.contains("message: '$message'"))
    }

    @Test
    fun paymentAppResultReachesThePageWithStatusReferenceAndMessage() {
        assertPayload(
            pay(Activity.RESULT_OK, response("Status=SUCCESS&txnRef=AB1")),
            "SUCCESS", "AB1", "Payment successful. Deposit request submitting automatically."
        )
    }

    @Test
    fun referenceIsTakenByKeyPriorityWithQuotesStripped() {
        // All three keys are present, yet ApprovalRefNo's value wins, so it ranks first; its quote
        // characters are removed, turning A'1" into A1.
        val first = pay(Activity.RESULT_OK, response("txnId=C&txnRef=B&ApprovalRefNo=A'1\"&Status=FAILURE"))
        assertPayload(first, "FAILURE", "A1", "We are sorry your payment could not process.")
        // With only transactionId and txnId, txnId is taken.
        val second = pay(Activity.RESULT_OK, response("transactionId=D&txnId=C&Status=PENDING"))
        assertTrue(second.contains("utr: 'C'"))
    }

    @Test
    fun missingStatusIsFailedWhenNotOkAndCancelledWhenOkAndBlank() {
        assertPayload(pay(Activity.RESULT_CANCELED, null), "FAILED", "", "We are sorry your payment could not process.")
        // Without any response, an OK result reads as CANCELLED and a non-OK one as FAILED.
        assertPayload(pay(Activity.RESULT_OK, null), "CANCELLED", "", "Payment complete nahi hua.")
    }

    @Test
    fun responseInTheDataUriIsReadWhenTheExtraIsMissing() {
        assertPayload(
            pay(Activity.RESULT_OK, Intent().setData(Uri.parse("Status=SUCCESS"))),
            "SUCCESS", "", "Payment successful, but UTR not received."
        )
    }
}
