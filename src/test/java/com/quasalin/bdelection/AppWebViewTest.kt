/*
 * Robolectric tests that act as the page: they call the WebViewClient, WebChromeClient and
 * download listener that MainActivity's WebView holds, then check the Compose overlays, WebView
 * settings and shadow counters that result. Each test gets a newly launched activity from the
 * rule. Tests that depend on timing move the Compose main clock forward instead of waiting.
 */
package com.quasalin.bdelection

import android.app.DownloadManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertRangeInfoEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Plays the page's events to the clients that AppWebView installed in MainActivity's WebView. */
@RunWith(RobolectricTestRunner::class)
class AppWebViewTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The getter searches the decor view again on each read, so it finds the new WebView after a
     * recreate or a crash replacement. The !! fails the test if the tree has no WebView.
     */
    private val web get() = rule.activity.window.decorView.webView()!!
    /**
     * Matches any node with progress range info, so the bar is found without relying on text or a
     * tag.
     */
    private val bar = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
    private val failed = rule.onNodeWithText("Failed to load page")

    // Only isForMainFrame is read by the app.
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, _, _ -> mainFrame } as WebResourceRequest
    /**
     * The error code is always host lookup. Only the description changes, and the overlay shows it
     * as text.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = description
    }
    private fun failMainFrame() = web.webViewClient.onReceivedError(web, request(true), error("net::ERR_NAME_NOT_RESOLVED"))

    @Test
    fun progressBarShowsOnlyMidLoad() {
        // No progress callback has come yet, so there must be no bar.
        bar.assertDoesNotExist()
        web.webChromeClient!!.onProgressChanged(web, 40)
        // A progress of 40 out of 100 appears as 0.4 on a 0 to 1 range.
        bar.assertRangeInfoEquals(ProgressBarRangeInfo(0.4f, 0f..1f))
        // Finishing the page removes the bar even though progress never got to 100.
        web.webViewClient.onPageFinished(web, null)
        bar.assertDoesNotExist()
    }

    @Test
    fun offlineOverlayAndCacheModeFollowTheNetwork() {
        // Substring match, because the overlay text goes on past this phrase.
        val offline = rule.onNodeWithText("You are offline.", substring = true)
        offline.assertExists()
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network now has internet. Recreating the activity makes it start with this
        // state.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        rule.activityRule.scenario.recreate()
        offline.assertDoesNotExist()
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
    }

    @Test
    fun mainFrameErrorsShowTheOverlay() {
        // A subframe error must not show the overlay.
        web.webViewClient.onReceivedError(web, request(false), error("net::ERR_FAILED"))
        failed.assertDoesNotExist()
        failMainFrame()
        // Finishing the page must not clear an error in the main frame.
        web.webViewClient.onPageFinished(web, null)
        failed.assertExists()
        rule.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertExists()
        // An HTTP error is shown as "HTTP", the code and the reason: 404 and "Not Found" give
        // "HTTP 404 Not Found".
        web.webViewClient.onReceivedHttpError(web, request(true),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        rule.onNodeWithText("HTTP 404 Not Found").assertExists()
    }

    @Test
    fun reloadButtonHidesTheOverlayAndReloads() {
        failMainFrame()
        rule.onNodeWithText("Reload").performClick()
        failed.assertDoesNotExist()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun downloadIsEnqueuedWithDownloadManager() {
        val url = "https://www.ecs.gov.bd/files/voters.pdf"
        // The blob: URL must not reach DownloadManager, so the request count below stays at one.
        shadowOf(web).downloadListener.onDownloadStart("blob:$url", "TestAgent/1", "", "application/pdf", 10)
        // The file name comes from Content-Disposition: list.pdf in the public Downloads
        // directory.
        shadowOf(web).downloadListener.onDownloadStart(url, "TestAgent/1",
            "attachment; filename=\"list.pdf\"", "application/pdf", 10)
        val dm = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // The agent passed to the listener becomes the User-Agent header. single() fails if that
        // header is missing or appears twice.
        assertEquals("TestAgent/1", request.requestHeaders.single { it.first == "User-Agent" }.second)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "list.pdf")
        assertEquals(Uri.fromFile(file), request.destination)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun rendererCrashReplacesTheDeadWebView() {
        val dead = web
        // Returning true means the app handled the crash. A null detail is accepted.
        assertTrue(dead.webViewClient.onRenderProcessGone(dead, null))
        // The replacement shows up only after pending work runs, so wait before reading web again.
        rule.waitForIdle()
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertNotSame(dead, web)
        assertEquals("https://www.ecs.gov.bd/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun stuckLoadIsReloadedWithTheDesktopAgent() {
        // Start from a mobile agent so the switch to the desktop agent can be seen.
        web.settings.userAgentString = "Mobile"
        // After 7 s the load is not yet treated as stuck. By 9 s it is reloaded, so the limit lies
        // between the two.
        rule.mainClock.advanceTimeBy(7_000)
        assertEquals(0, shadowOf(web).reloadInvocations)
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertTrue(web.settings.userAgentString.contains("Windows NT 10.0"))
    }

    @Test
    fun stuckLoadTimerLeavesAVisibleErrorAlone() {
        // While the error overlay is showing, the timer must skip the reload even after 9 s.
        failMainFrame()
        rule.mainClock.advanceTimeBy(9_000)
        rule.waitForIdle()
        assertEquals(0, shadowOf(web).reloadInvocations)
        failed.assertExists()
    }

    @Test
    fun destroyingTheActivityDestroysTheWebView() {
        // Keep a reference, because the lookup may find nothing once the activity is destroyed.
        val view = web
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}
