/*
 * Hosts one web app in a WebView and connects it to Android for payments, sharing, back navigation
 * and keeping the user logged in. Each navigation passes through the WebViewClient callbacks. An
 * offline check comes first and shows a built-in error page. Payment and non-web schemes then go
 * to other apps, the app's own host stays in the WebView, and other web links open outside it.
 * After each page loads, a script copies the page's stored mobile and token into private
 * preferences through the AndroidSession bridge. On the login or register page it posts them back
 * to restore the session while the WebView stays transparent. UPI results return through an
 * activity-result launcher and are pushed into the page as a script.
 */
package com.evrorex.studypnt

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evrorex.studypnt.databinding.ActivityMainBinding
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any callback is installed; every callback and bridge method reads the
     * WebView through it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Registered in onCreate, as the activity-result API requires before the activity starts;
     * launchUpiUri depends on it, so a payment link handled earlier would throw.
     */
    private lateinit var upiLauncher: ActivityResultLauncher<Intent>
    /**
     * Taken from APP_URL in onCreate; when null, onCreate shows the offline page instead of
     * loading anything.
     */
    private var MY_URL: String? = null
    /**
     * Host of MY_URL, or null if it cannot be parsed; while null, isAppHost is false for every
     * URL, so every web link is sent outside the WebView.
     */
    private var domain: String? = null
    /**
     * Lazy, so the preferences file is opened on first use rather than during construction; it
     * holds the saved mobile, token and manual-logout flag.
     */
    private val sessionPrefs by lazy {
        getSharedPreferences("persistent_web_session", MODE_PRIVATE)
    }

    /**
     * Case-insensitive; a null URI or one without a scheme counts as not web.
     */
    private fun isWebScheme(uri: Uri?): Boolean {
        val scheme = uri?.scheme?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }

    /**
     * Matches the base host exactly or any subdomain of it; with domain "example.com",
     * "m.example.com" matches but "myexample.com" does not, because of the leading dot in the
     * suffix test.
     */
    private fun isAppHost(uri: Uri?): Boolean {
        if (!isWebScheme(uri)) return false
        val host = uri?.host?.lowercase() ?: return false
        val base = domain?.lowercase() ?: return false
        return host == base || host.endsWith(".$base")
    }

    /**
     * Only checks that the active network advertises the internet capability, not that it actually
     * reaches the server; any exception here reads as offline.
     */
    private fun hasInternetConnection(): Boolean {
        return try {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only http and https links are blocked when offline, so upi, intent and other schemes can
     * still reach external apps without a connection; a blank or unparsable URL is never blocked.
     */
    private fun shouldBlockWebNavigation(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }

        return isWebScheme(uri) && !hasInternetConnection()
    }

    /**
     * Stops the given view at once, then posts a second stop plus the error page to the UI queue
     * so they run after the current WebView callback returns; always returns true so override
     * callbacks can return it as "handled".
     */
    private fun showOfflinePage(view: WebView? = null): Boolean {
        view?.stopLoading()
        binding.webview.post {
            binding.webview.stopLoading()
            showCustomErrorPage()
        }
        return true
    }

    /**
     * Clearing component and selector leaves action, data and categories to decide the target, and
     * BROWSABLE limits the chooser to activities that accept links opened from a browser.
     */
    private fun launchChooserIntent(intent: Intent, title: String? = "Complete payment with") {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        val chooser = Intent.createChooser(intent, title)

        startActivity(chooser)
    }

    /**
     * Goes through upiLauncher, not startActivity, so the chosen app's result reaches
     * handleUpiResponse; returning false on a launch failure lets the caller continue with its own
     * routing.
     */
    private fun launchUpiUri(uri: Uri): Boolean {
        return try {
            val paymentIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }

            val chooser = Intent.createChooser(paymentIntent, "Pay with")

            upiLauncher.launch(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun handleExternalPaymentUrl(url: String): Boolean {
        try {
            if (url.startsWith("intent://", ignoreCase = true)) {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
                return try {
                    startActivity(intent)
                    true
                } catch (_: ActivityNotFoundException) {
                    // When no activity matches, falls back first to the browser_fallback_url
                    // extra, then to the store page of the intent's package, and otherwise reports
                    // false.
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrBlank()) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                        true
                    } else {
                        val packageName = intent.`package`
                        if (!packageName.isNullOrBlank()) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                            true
                        } else {
                            false
                        }
                    }
                }
            }

            val uri = Uri.parse(url)
            // A URI without a scheme makes this comparison false rather than throwing.
            if (uri.scheme.equals("upi", ignoreCase = true)) {
                return launchUpiUri(uri)
            }

            // Any other scheme, such as tel: or a wallet's own scheme, opens through the chooser
            // titled for payment.
            if (!isWebScheme(uri)) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                launchChooserIntent(intent)
                return true
            }
        } catch (e: Exception) {
            // Parse or launch failures are logged and end in false, so the caller's later routing
            // still decides what happens to the URL.
            Log.e("payment_intent", "Unable to open payment url: $url", e)
        }

        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // JavaScript and DOM storage are required because the session script reads and writes
        // localStorage and calls the bridge objects.
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.domStorageEnabled = true
        binding.webview.settings.databaseEnabled = true
        binding.webview.settings.cacheMode = WebSettings.LOAD_DEFAULT
        binding.webview.settings.setSupportZoom(false)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView, and flush writes the cookie store to
        // disk so a login survives the process being killed.
        cookieManager.setAcceptThirdPartyCookies(binding.webview, true)
        cookieManager.flush()

        // WebView JS alert dialog
        binding.webview.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Replaces the default alert with a native dialog; the JsResult is confirmed on
                // both OK and cancel, because the page's alert() call stays blocked until it is
                // confirmed.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Mama567")
                    .setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ ->
                        result?.confirm()
                    }
                    .setOnCancelListener {
                        result?.confirm()
                    }
                    .show()

                // Returning true stops the WebView from showing its own dialog as well.
                return true // JS alert handled
            }
        }


        // The page reaches sharing as window.AndroidShare and session storage as
        // window.AndroidSession; WebAppInterface gets the Activity as its Context so startActivity
        // runs from an activity.
        binding.webview.addJavascriptInterface(
            WebAppInterface(this),
            "AndroidShare"
        )
        binding.webview.addJavascriptInterface(SessionBridge(), "AndroidSession")

        // UPI result register
        upiLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val response = result.data?.getStringExtra("response")
                ?: result.data?.dataString
                ?: ""
            // The response comes from the "response" extra, else from the returned data URI, else
            // is empty; handleUpiResponse turns an empty response into FAILED or CANCELLED.
            handleUpiResponse(result.resultCode, response)
        }

        binding.webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The offline check happens again here because a page can start loading without
                // passing through shouldOverrideUrlLoading, as happens for loadUrl.
                if (shouldBlockWebNavigation(url)) {
                    showOfflinePage(view)
                    return
                }
                // Keep the auth page hidden while a saved session is being restored
                val shouldRestoreHidden = isAuthPage(url) && !isLoggedOutPage(url) && hasSavedSession()
                // The page stays transparent while the injected script may be restoring a saved
                // login; showWebView, a failed restore or onPageFinished's matching check make it
                // visible again.
                binding.webview.alpha = if (shouldRestoreHidden) 0f else 1f
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()

                // The offline check runs before payment handling, but it only blocks http and
                // https, so payment schemes still reach handleExternalPaymentUrl.
                if (shouldBlockWebNavigation(url)) {
                    return showOfflinePage(view)
                }

                if (handleExternalPaymentUrl(url)) {
                    return true
                }

                // Only a user-initiated tap on the logout URL sets the manual-logout flag, which
                // clears the saved session so the next auth page is not restored automatically.
                if (url.contains("/auth/logout.php") && request?.hasGesture() == true) {
                    markManualLogout()
                }

                // Returning false lets the WebView load the app's own host; every other web URL is
                // sent to an external viewer, and the method returns true even when that fails and
                // only a toast appears.
                return if (isAppHost(request?.url)) {
                    false
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "No supported payment app found", Toast.LENGTH_SHORT).show()
                    }
                    true
                }
            }
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (shouldBlockWebNavigation(url)) {
                    return showOfflinePage(view)
                }
                if (!url.isNullOrBlank() && handleExternalPaymentUrl(url)) return true
                // As above, only the app's own host stays in the WebView.
                if (url.isNullOrBlank() || isAppHost(Uri.parse(url))) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "No supported payment app found", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failure of the main document replaces the page; failing images, scripts
                // or frames are ignored.
                if (request?.isForMainFrame == true) {
                    showOfflinePage(view)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // This older callback carries no frame information, so any reported error shows
                // the offline page.
                showOfflinePage(view)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // An HTTP error status on the main document, such as 404 or 500, also shows the
                // offline page instead of the server's own error page.
                if (request?.isForMainFrame == true) {
                    showOfflinePage(view)
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling refuses the certificate, so the load stops and the offline page
                // replaces it.
                handler?.cancel()
                showOfflinePage(view)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (view != null) {
                    // Runs on every finished page, so each page save, logout cleanup and restore
                    // attempt happens after the page's own storage is available.
                    injectPersistentSession(view)
                }
                CookieManager.getInstance().flush()
                // Shows the page unless onPageStarted hid it for a restore; in that case the
                // script's showWebView or its redirect to home decides.
                if (!isAuthPage(url) || isLoggedOutPage(url) || !hasSavedSession()) {
                    binding.webview.alpha = 1f
                }
            }
        }

        MY_URL = APP_URL
        domain = try {
            URL(MY_URL!!).host
        } catch (e: Exception) {
            null
        }

        // restoreState returns null when the bundle holds no WebView state, so "restored" is true
        // only after a recreation with saved history, which then skips a fresh load.
        val restored = if (MY_URL != null) {
            savedInstanceState?.let { binding.webview.restoreState(it) } != null
        } else {
            false
        }

        if (MY_URL != null && !restored) {
            if (shouldBlockWebNavigation(MY_URL)) {
                showCustomErrorPage()
            } else {
                binding.webview.loadUrl(MY_URL!!)
            }
        } else if (MY_URL == null) {
            showCustomErrorPage()
        }

        // Always enabled, so every back press goes to handleSmartBack instead of closing the
        // activity directly.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleSmartBack()
            }
        })
    }

    override fun onPause() {
        // Writing cookies before pausing keeps the login even if the process is killed while in
        // the background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving before super puts the WebView history into the same bundle that onCreate later
        // passes to restoreState.
        binding.webview.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Pages with no in-app "back" close the activity directly; elsewhere a page script is asked to
     * handle the press first, and only if it declines does WebView history or finishing take over.
     */
    private fun handleSmartBack() {
        val currentUrl = binding.webview.url ?: ""
        val path = try {
            Uri.parse(currentUrl).path ?: ""
        } catch (_: Exception) {
            ""
        }

        when (path) {
            "/", "/home", "/home.php" -> {
                finish()
                return
            }
            "/auth/login.php", "/auth/register.php" -> {
                finish()
                return
            }
        }

        // The script closes the first open overlay (a side menu or modal is hidden, any other
        // match is removed), or else follows the page's own back link; it reports which it did as
        // a string.
        val script = """
            (function () {
                var shownModal = document.querySelector('.modal-backdrop.show, .side-menu.show, .mama-language-gate, .mama-official-gate');
                if (shownModal) {
                    if (shownModal.classList.contains('side-menu')) {
                        shownModal.classList.remove('show');
                    } else if (shownModal.classList.contains('modal-backdrop')) {
                        shownModal.classList.remove('show');
                    } else {
                        shownModal.remove();
                    }
                    return 'handled';
                }

                var pageBack = document.querySelector('a.shell-back[href], a.back[href], .shell-back[href], .back-link[href]');
                if (pageBack && pageBack.href) {
                    location.href = pageBack.href;
                    return 'handled';
                }

                return 'default';
            })();
        """.trimIndent()

        binding.webview.evaluateJavascript(script) { result ->
            if (result == "\"handled\"") {
                return@evaluateJavascript
            }

            if (binding.webview.canGoBack()) {
                binding.webview.goBack()
            } else {
                finish()
            }
        }
    }

    /**
     * Shares a title and URL from the page through the system share chooser with plain-text
     * extras.
     */
    class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun sharePage(title: String, url: String) {

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, url)
            }

            context.startActivity(
                Intent.createChooser(shareIntent, "Share via")
            )
        }
    }

    /**
     * Removes every key, including the manual-logout flag.
     */
    private fun clearPersistentSession() {
        sessionPrefs.edit().clear().apply()
    }

    /**
     * Clearing and setting the flag in a single edit removes the saved mobile and token while
     * keeping the flag, so the next auth page is not restored automatically.
     */
    private fun markManualLogout() {
        sessionPrefs.edit()
            .clear()
            .putBoolean(SESSION_MANUAL_LOGOUT, true)
            .apply()
    }

    private fun isManualLogoutBlocked(): Boolean {
        return sessionPrefs.getBoolean(SESSION_MANUAL_LOGOUT, false)
    }

    /**
     * Both mobile and token must be non-blank; a missing key reads as the empty default and counts
     * as no session.
     */
    private fun hasSavedSession(): Boolean {
        return !sessionPrefs.getString(SESSION_MOBILE, "").isNullOrBlank() &&
            !sessionPrefs.getString(SESSION_TOKEN, "").isNullOrBlank()
    }

    /**
     * A substring test anywhere in the URL, so a query parameter containing these paths also
     * counts.
     */
    private fun isAuthPage(url: String?): Boolean {
        return url != null && (url.contains("/auth/login.php") || url.contains("/auth/register.php"))
    }

    private fun isLoggedOutPage(url: String?): Boolean {
        // True for any URL containing the marker text, whether in the path or the query.
        return url != null && url.contains("logged_out=1")
    }

    /**
     * Inner so it can reach sessionPrefs and binding; JavaScript calls these methods off the main
     * thread, which is why view changes are wrapped in runOnUiThread.
     */
    inner class SessionBridge {
        @JavascriptInterface
        fun saveSession(mobile: String, token: String) {
            // Blank values are ignored, so an empty page storage never overwrites a saved session.
            if (mobile.isBlank() || token.isBlank()) return
            sessionPrefs.edit()
                .putString(SESSION_MOBILE, mobile)
                .putString(SESSION_TOKEN, token)
                .apply()
        }

        @JavascriptInterface
        fun clearSession() {
            clearPersistentSession()
        }

        @JavascriptInterface
        fun markManualLogout() {
            // Qualified with this@MainActivity because an unqualified call would resolve to this
            // bridge method and recurse forever.
            this@MainActivity.markManualLogout()
        }

        @JavascriptInterface
        fun isManualLogoutBlocked(): Boolean {
            return this@MainActivity.isManualLogoutBlocked()
        }

        @JavascriptInterface
        fun showWebView() {
            runOnUiThread {
                binding.webview.alpha = 1f
            }
        }

        @JavascriptInterface
        fun retryApp() {
            runOnUiThread {
                // Checks connectivity again and then loads the start URL from scratch rather than
                // reloading the offline page.
                if (shouldBlockWebNavigation(APP_URL)) {
                    showCustomErrorPage()
                } else {
                    binding.webview.loadUrl(APP_URL)
                }
            }
        }
    }

    /**
     * Stores the page's login natively or restores it from native storage. JSONObject.quote makes
     * the saved values into JavaScript string literals with their quotes, so they embed safely.
     * The script clears page storage on logout pages, and also native storage if the manual-logout
     * flag is set. Otherwise it saves the page's mobile and token and installs one capture-phase
     * logout click listener. If the flag is set it clears the page login. On an auth page it posts
     * the saved values to the session endpoint, moving to home on success or clearing and
     * revealing the page on failure.
     */
    private fun injectPersistentSession(webView: WebView) {
        val savedMobile = sessionPrefs.getString(SESSION_MOBILE, "").orEmpty()
        val savedToken = sessionPrefs.getString(SESSION_TOKEN, "").orEmpty()
        val jsonMobile = JSONObject.quote(savedMobile)
        val jsonToken = JSONObject.quote(savedToken)
        val script = """
            (function () {
                var isAuthPage = location.pathname.indexOf('/auth/login.php') !== -1 ||
                                 location.pathname.indexOf('/auth/register.php') !== -1;
                var isLogoutPage = location.pathname.indexOf('/auth/logout.php') !== -1 ||
                                   location.search.indexOf('logged_out=1') !== -1;
                if (isLogoutPage) {
                    try {
                        localStorage.removeItem('mobile');
                        localStorage.removeItem('token');
                        localStorage.removeItem('verify');
                        localStorage.removeItem('wallet');
                        localStorage.removeItem('user_name');
                        localStorage.removeItem('remembered_mobile');
                        localStorage.removeItem('remember_checked');
                    } catch (e) {}
                    if (window.AndroidSession && AndroidSession.isManualLogoutBlocked()) {
                        AndroidSession.clearSession();
                    }
                    if (window.AndroidSession) AndroidSession.showWebView();
                    return;
                }

                var mobile = localStorage.getItem('mobile') || '';
                var token = localStorage.getItem('token') || '';
                if (!isAuthPage && mobile && token && window.AndroidSession) {
                    AndroidSession.saveSession(String(mobile), String(token));
                }

                if (!window.__androidLogoutListener) {
                    window.__androidLogoutListener = true;
                    document.addEventListener('click', function (event) {
                        var link = event.target && event.target.closest
                            ? event.target.closest('a[href*="/auth/logout.php"]')
                            : null;
                        var logoutControl = event.target && event.target.closest
                            ? event.target.closest('#logoutBtn, .logout-btn')
                            : null;
                        if ((link || logoutControl) && window.AndroidSession) {
                            AndroidSession.markManualLogout();
                        }
                    }, true);
                }

                var savedMobile = $jsonMobile;
                var savedToken = $jsonToken;
                var manualLogoutBlocked = window.AndroidSession && AndroidSession.isManualLogoutBlocked();
                if (manualLogoutBlocked) {
                    try {
                        localStorage.removeItem('mobile');
                        localStorage.removeItem('token');
                        localStorage.removeItem('verify');
                        localStorage.removeItem('wallet');
                    } catch (e) {}
                    if (window.AndroidSession) AndroidSession.showWebView();
                    return;
                }

                if (isAuthPage && savedMobile && savedToken && !window.__androidRestoringSession) {
                    window.__androidRestoringSession = true;
                    localStorage.setItem('mobile', savedMobile);
                    localStorage.setItem('token', savedToken);
                    fetch('/auth/session.php', {
                        method: 'POST',
                        headers: {'Content-Type': 'application/x-www-form-urlencoded'},
                        credentials: 'include',
                        body: 'mobile=' + encodeURIComponent(savedMobile) +
                              '&token=' + encodeURIComponent(savedToken)
                    }).then(function (response) {
                        if (!response.ok) throw new Error('restore failed');
                        location.replace('/home.php');
                    }).catch(function () {
                        window.__androidRestoringSession = false;
                        try {
                            localStorage.removeItem('mobile');
                            localStorage.removeItem('token');
                            localStorage.removeItem('verify');
                            localStorage.removeItem('wallet');
                        } catch (e) {}
                        if (window.AndroidSession) AndroidSession.showWebView();
                    });
                }
            })();
        """.trimIndent()
        // No result callback is needed; the script reports back only through the AndroidSession
        // bridge.
        webView.evaluateJavascript(script, null)
    }


    /**
     * Splits the response on "&" and each pair on the first "=", decoding both sides and
     * lowercasing keys. For example, "Status=SUCCESS&ApprovalRefNo=123" gives status "SUCCESS" and
     * UTR "123". Pairs without "=" are dropped, and for duplicate keys the last one wins.
     */
    private fun handleUpiResponse(resultCode: Int, response: String) {
        val parts = response.split("&").mapNotNull {
            val p = it.split("=", limit = 2)
            if (p.size == 2) Uri.decode(p[0]).trim().lowercase() to Uri.decode(p[1]).trim() else null
        }.toMap()

        var status = parts["status"].orEmpty().uppercase()
        // The reference is taken from the first key present in this order: approvalrefno, txnref,
        // txnid, transactionid.
        var utr = (parts["approvalrefno"] ?: parts["txnref"] ?: parts["txnid"] ?: parts["transactionid"]).orEmpty()

        // Order matters: a blank response with a non-OK result becomes FAILED here, so CANCELLED
        // is reached only for a blank response that came back with RESULT_OK.
        if (status.isEmpty() && resultCode != Activity.RESULT_OK) status = "FAILED"
        if (status.isEmpty() && response.isBlank()) status = "CANCELLED"

        // Quote characters are stripped before the reference is embedded in the page script.
        utr = utr.replace("'", "").replace("\"", "").trim()

        // The status compared is already uppercase; unknown values and an empty status get the
        // generic "not complete" message.
        val finalMessage = when (status) {
            "SUBMITTED" -> "Bank verification pending hai. Confirmation milne par hi deposit request submit hogi."
            "SUCCESS" -> if (utr.isNotEmpty()) "Payment successful. Deposit request submitting automatically."
                         else "Payment successful, but UTR not received."
            "PENDING" -> "Bank verification pending hai. Confirmation milne par hi deposit request submit hogi."
            "FAILURE", "FAILED" -> "We are sorry your payment could not process."
            else -> "Payment complete nahi hua."
        }

        Log.d("response", response)

        // An empty status remains only when an OK result has text but no status key, and it is
        // sent as CANCELLED.
        dispatchUpiResultToPage(
            status = status.ifEmpty { "CANCELLED" },
            utr = utr,
            message = finalMessage
        )
    }

    private fun dispatchUpiResultToPage(status: String, utr: String, message: String) {
        // Backslashes are escaped before single quotes; the reverse order would double the
        // backslashes added for the quotes and break the literal.
        fun jsEscape(value: String): String {
            return value
                .replace("\\", "\\\\")
                .replace("'", "\\'")
        }

        val safeStatus = jsEscape(status)
        val safeUtr = jsEscape(utr)
        val safeMessage = jsEscape(message)
        // The page's androidDepositBridge.onPaymentResult gets the payload when it exists.
        // Otherwise an overlay shows the HTML-escaped message and is removed by its OK button or
        // after 2600 ms.
        val script = """
            javascript:(function () {
                var payload = {
                    status: '$safeStatus',
                    utr: '$safeUtr',
                    message: '$safeMessage'
                };

                if (window.androidDepositBridge && typeof window.androidDepositBridge.onPaymentResult === 'function') {
                    window.androidDepositBridge.onPaymentResult(payload);
                    return;
                }

                var notify = function (message) {
                    var old = document.querySelector('.android-payment-note');
                    if (old) old.remove();
                    var wrap = document.createElement('div');
                    wrap.className = 'android-payment-note';
                    wrap.innerHTML = '<div class="android-payment-note-card">' +
                        '<strong>Payment Status</strong>' +
                        '<p>' + String(message || 'Payment complete nahi hua.').replace(/[&<>"']/g, function (c) {
                            return {'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#039;'}[c];
                        }) + '</p>' +
                        '<button type="button">OK</button>' +
                    '</div>';
                    var style = document.createElement('style');
                    style.textContent = '.android-payment-note{position:fixed;inset:0;z-index:999999;display:grid;place-items:center;padding:22px;background:rgba(31,28,35,.42);backdrop-filter:blur(5px)}.android-payment-note-card{width:min(100%,360px);padding:22px;border-radius:24px;background:#fff;color:#232437;box-shadow:0 24px 70px rgba(0,0,0,.24);font-family:inherit;text-align:center;border-top:8px solid #ff8a00}.android-payment-note-card strong{display:block;font-size:22px;font-weight:900}.android-payment-note-card p{margin:12px 0 18px;color:#6f7280;font-size:16px;font-weight:800;line-height:1.4}.android-payment-note-card button{width:100%;border:0;border-radius:16px;padding:13px 16px;background:linear-gradient(135deg,#ff9b11,#ff5a00);color:#fff;font-size:18px;font-weight:900}';
                    wrap.appendChild(style);
                    wrap.querySelector('button').onclick = function () { wrap.remove(); };
                    document.body.appendChild(wrap);
                    setTimeout(function () {
                        if (wrap.parentNode) wrap.remove();
                    }, 2600);
                };
                notify(payload.message);
            })();
        """.trimIndent()

        // Posted to the WebView's queue so the script runs on the UI thread after the
        // activity-result callback has returned.
        binding.webview.post {
            binding.webview.evaluateJavascript(script, null)
        }
    }

    /**
     * Loaded with a null base URL; its retry button works because the AndroidSession object stays
     * registered on the WebView whatever page it shows.
     */
    private fun showCustomErrorPage() {
        val errorHtml = """
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        *{box-sizing:border-box}
        body{margin:0;min-height:100vh;display:grid;place-items:center;padding:24px;background:linear-gradient(180deg,#fff,#fff3e7);font-family:sans-serif;color:#232437}
        .card{width:100%;max-width:360px;padding:26px 22px;border-radius:26px;background:#fff;box-shadow:0 24px 70px rgba(42,28,12,.16);text-align:center;border-top:8px solid #ff8a00}
        .logo{width:84px;height:84px;margin:0 auto 14px;border-radius:22px;background:linear-gradient(135deg,#ffad18,#ff5a00);display:grid;place-items:center;color:#fff;box-shadow:0 14px 28px rgba(255,90,0,.22)}
        .logo b{font-size:34px;font-weight:900;line-height:1}
        .logo small{display:block;margin-top:-18px;font-size:12px;font-weight:900}
        h1{margin:0;font-size:26px;line-height:1.05;font-weight:900}
        p{margin:12px 0 20px;color:#747888;font-size:15px;line-height:1.45;font-weight:700}
        button{width:100%;border:0;border-radius:18px;padding:15px;background:linear-gradient(135deg,#ff9b11,#ff5a00);color:#fff;font-size:18px;font-weight:900}
    </style>
</head>
<body>
    <div class="card">
        <div class="logo"><b>M</b><small>567</small></div>
        <h1>No Internet</h1>
        <p>Connection check karke dobara try karo.</p>
        <button onclick="AndroidSession.retryApp()">Try Again</button>
    </div>
</body>
</html>
        """.trimIndent()

        binding.webview.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    companion object {
        /**
         * Start URL for both the first load and retryApp; its host becomes domain, which decides
         * which links stay in the WebView.
         */
        private const val APP_URL = "https://webapp.example/auth/register.php?splash=1"
        private const val SESSION_MOBILE = "mobile"
        private const val SESSION_TOKEN = "token"
        /**
         * Preference key for the flag set by markManualLogout and checked by the session script
         * before any restore.
         */
        private const val SESSION_MANUAL_LOGOUT = "manual_logout"
    }

}
