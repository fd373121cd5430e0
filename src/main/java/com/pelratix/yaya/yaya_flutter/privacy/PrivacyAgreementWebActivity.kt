/*
 * Shows an agreement page in a full-screen WebView under a Compose top bar with a back arrow and a
 * centered title. A caller builds the launch Intent with newIntent, and onCreate reads its title
 * and URL into Compose state. The WebView callbacks later write loading, progress and failure into
 * the same activity state, which recomposes the screen to show or hide the progress bar and the
 * failure message. The system back press first walks the WebView history and closes the activity
 * only when there is none, while the on-screen arrow closes it directly. onDestroy tears down the
 * WebView that the AndroidView factory stored.
 */
package com.pelratix.yaya.yaya_flutter.privacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.gyf.immersionbar.ImmersionBar

/**
 * 协议详情 H5 页面。
 */
class PrivacyAgreementWebActivity : ComponentActivity() {

    /**
     * Set by the AndroidView factory when the WebView is created. It stays null while the URL is
     * blank, so the back callback then just finishes and onDestroy skips teardown.
     */
    private var webView: WebView? = null
    /**
     * These fields are backed by Compose snapshot state, so writes from onCreate and from the
     * WebView callbacks recompose the setContent tree.
     */
    private var pageTitle by mutableStateOf("协议详情")
    private var pageUrl by mutableStateOf("")
    /**
     * Fraction from 0 to 1 written by onProgressChanged; for example, 45 becomes 0.45.
     */
    private var progress by mutableFloatStateOf(0f)
    /**
     * Starts true and progress starts at 0, so the progress bar appears at 0% before the first
     * WebView callback.
     */
    private var loading by mutableStateOf(true)
    /**
     * Only a main-frame error sets this to true, and the next onPageStarted resets it.
     */
    private var loadFailed by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws edge to edge behind transparent bars, and the top bar uses
        // statusBarsPadding to stay below the status bar. Light appearance gives dark bar icons on
        // the white surface.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Runs after the window flags above and also asks for a dark status bar font, which
        // matches isAppearanceLightStatusBars.
        setupImmersionBar()

        // A missing or blank title falls back to the default label. A missing URL becomes an empty
        // string, which the screen shows as the unconfigured-link message.
        pageTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "协议详情" }
        pageUrl = intent.getStringExtra(EXTRA_URL).orEmpty()

        // Registered with this activity as its lifecycle owner and enabled from the start, so it
        // handles every back press while the activity is started.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Copied to a local so that goBack runs on the same instance the null-safe
                    // check tested.
                    val currentWebView = webView
                    when {
                        // Back goes through the page history first; with no history, or with no
                        // WebView, it closes the activity.
                        currentWebView?.canGoBack() == true -> currentWebView.goBack()
                        else -> finish()
                    }
                }
            },
        )

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.White,
                ) {
                    // The state fields are read here and passed as parameters, so changes to them
                    // recompose the screen.
                    PrivacyAgreementWebScreen(
                        title = pageTitle,
                        progress = progress,
                        loading = loading,
                        loadFailed = loadFailed,
                        onBack = { finish() },
                        url = pageUrl,
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops loading and detaches the chrome client before destroy, so no progress callback
        // writes activity state during teardown. A plain WebViewClient replaces the custom one,
        // because the property takes a non-null client.
        webView?.apply {
            stopLoading()
            webChromeClient = null
            webViewClient = WebViewClient()
            destroy()
        }
        super.onDestroy()
    }

    /**
     * Asks ImmersionBar for dark status bar text and turns off its navigation bar handling,
     * leaving the navigation bar to the window settings made in onCreate.
     */
    private fun setupImmersionBar() {
        ImmersionBar.with(this)
            // 状态栏使用深色字体
            .statusBarDarkFont(true)
            .navigationBarEnable(false)
            .init()
    }

    /**
     * Stacks the top bar, an optional progress bar and a content box holding either the WebView or
     * a status message. The parameters mirror the activity state, but the WebView factory writes
     * back into the activity fields directly rather than through callbacks.
     */
    @Composable
    private fun PrivacyAgreementWebScreen(
        title: String,
        progress: Float,
        loading: Boolean,
        loadFailed: Boolean,
        onBack: () -> Unit,
        url: String,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // 返回按钮：52x40 点击区域，内部绘制 22dp 箭头。
                Box(
                    modifier = Modifier
                        .width(52.dp)
                        .height(40.dp)
                        .clickable(onClick = onBack)
                        .padding(start = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .drawBehind {
                                val color = Color(0xFF333333)
                                val strokeWidth = 2.dp.toPx()
                                // Each arm reaches 35% of the 22dp box from the center, which is
                                // about 7.7dp.
                                val halfWidth = size.width * 0.35f
                                val halfHeight = size.height * 0.35f
                                // 箭头中心相对画布中心向右偏移 0.15*halfWidth
                                val center = Offset(
                                    size.width / 2f + halfWidth * 0.15f,
                                    size.height / 2f,
                                )
                                // 向左的折线箭头
                                val arrowPath = Path().apply {
                                    // The arm ends sit at +0.30·halfWidth and the tip at
                                    // −0.50·halfWidth. At 22dp the arrow is about 6.2dp wide and
                                    // 15.4dp tall, and the 0.15 offset shifts it about 1.2dp
                                    // right.
                                    moveTo(center.x + halfWidth * 0.30f, center.y - halfHeight)
                                    lineTo(center.x - halfWidth * 0.50f, center.y)
                                    lineTo(center.x + halfWidth * 0.30f, center.y + halfHeight)
                                }
                                // Round caps and joins soften the ends and the corner of the 2dp
                                // stroke.
                                drawPath(
                                    path = arrowPath,
                                    color = color,
                                    style = Stroke(
                                        width = strokeWidth,
                                        cap = StrokeCap.Round,
                                        join = StrokeJoin.Round,
                                    ),
                                )
                            },
                    )
                }

                // 右侧留出与返回按钮等宽的 52dp，使标题居中。
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 52.dp),
                    color = Color(0xFF333333),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.W600,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
            }

            // Shown only while loading and at or below 0.98. A callback of 98 gives 0.98 and the
            // bar still shows; 99 gives 0.99 and the bar hides, even before onPageFinished
            // arrives.
            if (loading && progress in 0f..0.98f) {
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFFFD400),
                    trackColor = Color(0xFFF5F5F5),
                )
            }

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // With a blank URL no WebView is ever created.
                if (url.isBlank()) {
                    EmptyStatus("协议链接未配置")
                } else {
                    // The factory runs once when the view enters composition, so later
                    // recompositions do not reload the URL.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            WebView(context).also { currentWebView ->
                                webView = currentWebView
                                // JavaScript and DOM storage let script-driven pages render. The
                                // wide viewport with overview mode scales the page to the screen
                                // width.
                                currentWebView.settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    loadWithOverviewMode = true
                                    useWideViewPort = true
                                    cacheMode = WebSettings.LOAD_DEFAULT
                                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                }
                                currentWebView.webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                        // Maps 0..100 to 0..1. Loading turns false at 100, even
                                        // before onPageFinished.
                                        this@PrivacyAgreementWebActivity.progress = newProgress / 100f
                                        this@PrivacyAgreementWebActivity.loading = newProgress < 100
                                    }
                                }
                                currentWebView.webViewClient = object : WebViewClient() {
                                    override fun onPageStarted(
                                        view: WebView?,
                                        url: String?,
                                        favicon: Bitmap?,
                                    ) {
                                        // Every new navigation, including goBack from the back
                                        // callback, clears an earlier failure so the message
                                        // disappears.
                                        this@PrivacyAgreementWebActivity.loading = true
                                        this@PrivacyAgreementWebActivity.loadFailed = false
                                    }

                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        this@PrivacyAgreementWebActivity.loading = false
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?,
                                    ) {
                                        // Failures of subresources such as images or scripts are
                                        // ignored; only a failure of the main document shows the
                                        // failure message.
                                        if (request?.isForMainFrame == true) {
                                            this@PrivacyAgreementWebActivity.loading = false
                                            this@PrivacyAgreementWebActivity.loadFailed = true
                                        }
                                    }
                                }
                                // Called inside the factory after both clients are attached, so
                                // the first load's callbacks reach them.
                                currentWebView.loadUrl(url)
                            }
                        },
                    )
                }

                // Placed last in the Box so the message draws on top of the WebView.
                if (loadFailed) {
                    EmptyStatus("页面加载失败，请稍后重试")
                }
            }
        }
    }

    /**
     * Centers a grey message in the space it is given; used both for a missing URL and for a
     * failed main-frame load.
     */
    @Composable
    private fun EmptyStatus(text: String) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(top = 16.dp),
                color = Color(0xFF666666),
                fontSize = 14.sp,
            )
        }
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_URL = "extra_url"

        /**
         * The extra keys are private, so callers supply the title and URL through this builder.
         */
        fun newIntent(context: Context, title: String, url: String): Intent {
            return Intent(context, PrivacyAgreementWebActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_URL, url)
            }
        }
    }
}
