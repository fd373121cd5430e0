/*
 * Covers the agreement page opened through PrivacyAgreementWebActivity.newIntent with a title and
 * a URL. The tests check the Compose title bar, the WebView under it, the progress bar the chrome
 * client drives, the error text for main-frame failures, back handling through the web history,
 * and the blank-URL state. The WebView is reached through its Robolectric shadow, and the tests
 * call the clients it recorded by hand.
 */
package com.pelratix.yaya.yaya_flutter.privacy

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import com.pelratix.yaya.yaya_flutter.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrivacyAgreementWebActivityTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val pageUrl = "http://localhost/user-agreement.html"

    private fun launch(url: String) =
        ActivityScenario.launch<PrivacyAgreementWebActivity>(PrivacyAgreementWebActivity.newIntent(app, "用户服务协议", url))

    /**
     * A minimal request whose only varying part is isForMainFrame, the flag the error handling
     * looks at.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(pageUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsTheUrlUnderItsTitleWithProgressAndMainFrameErrors() {
        val scenario = launch(pageUrl)
        compose.onNodeWithText("用户服务协议").assertExists()
        lateinit var web: WebView
        scenario.onActivity { web = it.window.decorView.allViews.filterIsInstance<WebView>().single() }
        // The shadow records the URL given to loadUrl, showing the page loads the URL as passed.
        assertEquals(pageUrl, shadowOf(web).lastLoadedUrl)

        // The bar is found by its range semantics. It shows at 40 and is gone at 100.
        val bar = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        bar.assertExists()
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        bar.assertDoesNotExist()

        // A subresource error leaves the page as it is. Only a main-frame error brings up the
        // failure text, and the client takes a null error.
        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = false), null)
        compose.onNodeWithText("页面加载失败，请稍后重试").assertDoesNotExist()
        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = true), null)
        compose.onNodeWithText("页面加载失败，请稍后重试").assertExists()
    }

    @Test
    fun backWalksTheWebHistoryThenCloses() {
        val scenario = launch(pageUrl)
        lateinit var web: WebView
        scenario.onActivity { activity ->
            web = activity.window.decorView.allViews.filterIsInstance<WebView>().single()
            // Two history entries let the first back press call goBack once and keep the page. The
            // second press finishes the activity instead.
            listOf(pageUrl, "http://localhost/privacy-policy.html").forEach { shadowOf(web).pushEntryToHistory(it) }
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(1, shadowOf(web).goBackInvocations)
            assertFalse(activity.isFinishing)
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun blankUrlShowsNotConfiguredAndTheArrowCloses() {
        // A blank URL counts as not configured. No WebView is made, and the only clickable node is
        // the back arrow, which finishes the page.
        val scenario = launch(" ")
        compose.onNodeWithText("协议链接未配置").assertExists()
        scenario.onActivity { assertTrue(it.window.decorView.allViews.none { it is WebView }) }
        compose.onNode(hasClickAction()).performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
