/*
 * Launches MainActivity under Robolectric and checks the WebView as it is right after start: the
 * loaded address, the user agent, JavaScript, DOM storage, the layer type and the cache mode.
 * webView() finds the view with a depth-first search of the decor view and returns the first
 * WebView in child order.
 */
package com.quasalin.bdelection

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startLoadsTheStartAddressWithItsSettings() {
        val web = rule.activity.window.decorView.webView()!!
        assertEquals("https://www.ecs.gov.bd/", shadowOf(web).lastLoadedUrl)
        // The desktop Windows agent is set from launch, not only after a stuck load.
        assertTrue(web.settings.userAgentString.contains("Windows NT 10.0"))
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.layerType)
        // Robolectric's default network has no internet capability: offline, cache first.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
    }
}

/** The app's own WebView in the activity's view tree. */
fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
