package com.evrorex.studypnt

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app on an online Robolectric phone and prints what the WebView loaded. No test. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val activity = launchApp(online = true).get()
        println("MainActivity loaded ${activity.shadowWebView().lastLoadedUrl}")
    }
}
