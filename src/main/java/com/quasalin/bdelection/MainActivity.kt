/*
 * Shows one full-screen WebView inside Compose that opens a fixed start page, with Compose state
 * shared between the WebView callbacks and the overlays drawn above it. The WebView callbacks
 * write progress and errorMessage, and the composable reads them to draw a progress bar, an error
 * overlay with a Reload button, and an offline overlay. A renderer loss bumps a counter that keys
 * a fresh WebView. A delayed effect reloads the page if it still seems stalled after eight
 * seconds. Downloads are handed to the system DownloadManager.
 */
package com.quasalin.bdelection

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

/**
 * Desktop browser user agent, applied when each WebView is built and again before the stall
 * reload, so requests identify as a desktop browser.
 */
private const val DESKTOP_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

private const val START_URL = "https://www.ecs.gov.bd/"

/**
 * Only sets the Compose content; all the behaviour lives in AppWebView.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppWebView(url = START_URL, modifier = Modifier.fillMaxSize()) }
    }
}

@Composable
fun AppWebView(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Holds 0 to 100 from onProgressChanged, and onPageFinished forces it to 100; the bar shows
    // only for 1..99, so the initial 0 and a finished 100 both hide it.
    var progress by remember { mutableStateOf(0) }
    // Null means no error overlay; it is set only for main-frame failures and cleared by
    // onPageStarted or the Reload button.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Counts renderer losses; each one keys a new WebView in place of the dead one.
    var renderCrashes by remember { mutableStateOf(0) }
    // Holds the newest WebView so the dispose handler, the Reload button and the stall check reach
    // it; each factory run overwrites it, which also restarts the LaunchedEffect keyed on its
    // value.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so it is set up once; on leaving composition it destroys whichever WebView
    // webViewRef holds at that moment.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.destroy()
        }
    }

    Box(modifier = modifier) {
        // When renderCrashes changes, the old AndroidView leaves composition and the factory runs
        // again, building a new WebView that loads url from scratch.
        key(renderCrashes) { AndroidView(factory = { ctx ->
            WebView(ctx).apply {
                webViewRef.value = this
                setBackgroundColor(android.graphics.Color.WHITE)
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // enable zoom controls
                    builtInZoomControls = true
                    displayZoomControls = false
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // allow file and content access
                    allowFileAccess = true
                    allowContentAccess = true
                    // mixed content in compatibility mode
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    // use cached resources when offline
                    cacheMode = if (!isOnline(ctx)) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
                }

                webViewClient = object : WebViewClient() {
                    // Handle render process crashes by replacing the dead WebView, which can't be
                    // used again, with a new one that loads the page
                    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                        try {
                            // The destroy is posted so it runs after this callback returns, not
                            // inside it.
                            view?.post {
                                try { view.destroy() } catch (_: Exception) {}
                            }
                            // Changing this state triggers a recomposition, where the new key
                            // value replaces the WebView.
                            renderCrashes++
                        } catch (_: Exception) {}
                        // Returning true reports the renderer loss as handled, so the app process
                        // is not killed along with it.
                        return true
                    }

                    // A new load clears the last error; a failed load still calls onPageFinished,
                    // so the error it set stays.
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        errorMessage = null
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Forcing 100 hides the bar even if the last onProgressChanged value was
                        // below 100.
                        progress = 100
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Failures of subresources such as images or scripts are ignored; only the
                        // main document raises the overlay.
                        if (request?.isForMainFrame == true) {
                            errorMessage = error?.description?.toString()
                        }
                    }

                    override fun onReceivedHttpError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceResponse?
                    ) {
                        if (request?.isForMainFrame == true) {
                            // For example, a 404 with reason "Not Found" becomes "HTTP 404 Not
                            // Found".
                            errorMessage = "HTTP ${errorResponse?.statusCode} ${errorResponse?.reasonPhrase}"
                        }
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // allow WebView to handle all URLs
                        return false
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        progress = newProgress
                    }
                }

                // enqueue file downloads with DownloadManager
                setDownloadListener { downloadUrl: String, userAgent: String, contentDisposition: String, mimeType: String, _: Long ->
                    // DownloadManager takes only http and https; blob: and data: downloads are skipped.
                    if (!URLUtil.isNetworkUrl(downloadUrl)) return@setDownloadListener
                    // Builds the name from the Content-Disposition header, the URL path or the
                    // MIME type, whichever yields one.
                    val filename = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
                    val req = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // Saves into the shared Downloads directory under the guessed name, and
                        // the notification stays after completion.
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                        // Sends the WebView's user agent, so the server sees the same client that
                        // started the download.
                        addRequestHeader("User-Agent", userAgent)
                    }
                    val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(req)
                }

                // set desktop-like UA and use software rendering
                try {
                    // Set before loadUrl below, so even the first request carries the desktop
                    // agent.
                    settings.userAgentString = DESKTOP_UA
                } catch (_: Exception) {}
                try {
                    // Renders the whole WebView in software instead of a hardware layer.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                } catch (_: Exception) {}

                loadUrl(url)
            }
        }, modifier = Modifier.fillMaxSize()) }

        // Progress 0 and 100 both skip the bar; 42, for example, draws it at 0.42 of the width.
        if (progress in 1..99) {
            LinearProgressIndicator(progress = progress / 100f, modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
        }

        // Offline indicator
        if (!isOnline(context)) {
            // isOnline is read only when this composable recomposes, such as on a progress change,
            // so the overlay does not follow connectivity changes on its own.
            Box(modifier = Modifier.fillMaxSize().background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
                Text("You are offline.\nShowing cached content if available.", color = Color.White, textAlign = TextAlign.Center)
            }
        }

        // Error UI with reload button
        errorMessage?.let { msg ->
            Box(modifier = Modifier.fillMaxSize().background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
                // The Reload button clears the overlay first, then reloads the current WebView; a
                // fresh failure during the reload sets the message again.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Failed to load page", color = Color.White, fontSize = 18.sp)
                    Text(msg, color = Color.White, textAlign = TextAlign.Center)
                    Button(onClick = {
                        errorMessage = null
                        webViewRef.value?.reload()
                    }, modifier = Modifier.padding(top = 12.dp)) { Text("Reload") }
                }
            }
        }
    }

    // If the page appears stuck loading (progress unchanged or very low) consider it stuck after timeout
    LaunchedEffect(webViewRef.value) {
        // Wait 8 seconds and if still low progress / no URL, attempt reload with desktop UA
        delay(8000)
        // Runs once per WebView instance after 8000 ms: for example, progress 3 or a null url with
        // no error shown reapplies the agent and posts a reload, while progress 40 does nothing.
        try {
            val w = webViewRef.value
            val currentUrl = try { w?.url } catch (_: Exception) { null }
            if (progress <= 5 || currentUrl == null) {
                if (errorMessage == null) {
                    try {
                        w?.settings?.userAgentString = DESKTOP_UA
                        // Posting runs the reload on the view's own thread queue rather than from
                        // inside the coroutine.
                        w?.post { w.reload() }
                    } catch (_: Exception) {
                        // show a gentle error; user can tap reload button
                        errorMessage = "Page seems stuck loading"
                    }
                }
            }
        } catch (_: Exception) {}
    }
}

/**
 * Returns true only when there is an active network whose capabilities include internet; a missing
 * network, missing capabilities or any exception all count as offline.
 */
private fun isOnline(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) {
        false
    }
}
