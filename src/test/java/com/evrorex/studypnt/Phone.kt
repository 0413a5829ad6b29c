package com.evrorex.studypnt

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** The phone under Robolectric, as the app's tests and its launcher use it. */
const val START_URL = "https://webapp.example/auth/register.php?splash=1"

/** Robolectric's network lacks NET_CAPABILITY_INTERNET, so the phone starts offline. */
fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Starts the manifest's launcher activity with its launcher intent, as Android does. */
@Suppress("UNCHECKED_CAST")
fun launchApp(online: Boolean = true, savedState: Bundle? = null): ActivityController<MainActivity> {
    setOnline(online)
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    val controller = Robolectric.buildActivity(activityClass, intent)
    return if (savedState == null) controller.setup() else controller.setup(savedState)
}

fun MainActivity.webView(): WebView = findViewById(R.id.webview)!!

fun MainActivity.shadowWebView(): ShadowWebView = shadowOf(webView())

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The offline page loaded since [before] was the last loaded data. */
fun MainActivity.showsNewOfflinePage(before: ShadowWebView.LoadDataWithBaseURL?): Boolean {
    idle()
    val page = shadowWebView().lastLoadDataWithBaseURL
    return page !== before && page!!.data.contains("No Internet")
}

/** The intent that [chooser], a chooser titled [title], offers. */
fun chooserOf(chooser: Intent, title: String): Intent {
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE))
    @Suppress("DEPRECATION")
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

/** A request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
