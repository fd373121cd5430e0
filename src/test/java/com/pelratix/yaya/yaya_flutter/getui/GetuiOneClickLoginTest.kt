/*
 * Tests the one-click login flow: Dart calls FlutterUiPlugin, the plugin starts
 * GetuiOneClickLoginActivity, and the result comes back to Dart. Before each test, GYManager is
 * given a carrier line to answer from. Calls go through the ui channel with call(), which drains
 * the main looper so posted SDK callbacks finish. The page is launched from the intent
 * MainActivity recorded. Results reach Dart as getuiOneClickAuthResult calls, which authResults
 * collects. Native views are found by walking the decor view, while Compose text such as error
 * messages is checked with the compose rule.
 */
package com.pelratix.yaya.yaya_flutter.getui

import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import com.g.gysdk.GYManager
import com.pelratix.yaya.yaya_flutter.AppTest
import com.pelratix.yaya.yaya_flutter.MainActivity
import com.pelratix.yaya.yaya_flutter.plugins.FlutterUiPlugin
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GetuiOneClickLoginTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ui = "plugin_ui_service"
    private val termsUrl = "http://localhost/carrier-terms.html"
    /**
     * The MainActivity is created only on first use, after connectCarrierLine has run, and its
     * engine carries the ui channel.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val dart by lazy { main.flutterEngine!!.binaryMessenger }

    @Before
    fun connectCarrierLine() {
        // GYManager is a single shared instance, so each test sets its line afresh. Setting it
        // also drops any earlier pre-login. The number masks to its first three and last four
        // digits: 13812345678 becomes 138****5678.
        GYManager.getInstance().carrierLine = GYManager.CarrierLine("13812345678", "中国移动", termsUrl)
    }

    private fun call(method: String, arguments: Any? = null): Any? {
        // idle() runs after the call so that anything posted to the main looper, like the SDK's
        // pre-login answer, is delivered before value is read.
        val reply = dart.invokeFromDart(ui, method, arguments)
        idle()
        return reply.value
    }

    private fun openLoginPage(): ActivityScenario<GetuiOneClickLoginActivity> {
        // Under Robolectric, launching only records MainActivity's started intent.
        // ActivityScenario launches that recorded intent, and waitForIdle lets the page's Compose
        // content settle.
        call("launchGetuiOneClickLogin", mapOf("userAgreementUrl" to "u", "privacyAgreementUrl" to "p"))
        val page = ActivityScenario.launch<GetuiOneClickLoginActivity>(shadowOf(main).nextStartedActivity)
        compose.waitForIdle()
        return page
    }

    private fun ActivityScenario<GetuiOneClickLoginActivity>.views(): List<View> {
        // onActivity runs its block before returning, so views is set by the time it is returned.
        lateinit var views: List<View>
        onActivity { views = it.window.decorView.allViews.toList() }
        return views
    }

    /**
     * CheckBox is itself a Button subclass, so it is excluded. single() fails if the page ever
     * holds a second plain button.
     */
    private fun ActivityScenario<GetuiOneClickLoginActivity>.loginButton() =
        views().filterIsInstance<Button>().single { it !is CheckBox }

    private fun ActivityScenario<GetuiOneClickLoginActivity>.clickAgreement(title: String) {
        // Finds the one agreement text by its fixed opening words. It then fires the ClickableSpan
        // covering the first character of the given title directly, with no need to lay out text
        // for a tap position.
        val agreement = views().filterIsInstance<TextView>().single { it.text.contains("我已阅读并同意") }
        val text = agreement.text as Spanned
        val start = text.indexOf(title)
        text.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(agreement)
    }

    /**
     * Keeps only the getuiOneClickAuthResult calls the plugin made to Dart, in order, each as its
     * argument map.
     */
    private fun authResults() = dart.callsToDart.filter { it.method == "getuiOneClickAuthResult" }.map { it.arguments as Map<*, *> }

    @Test
    fun prepareAnswersFromTheCarrierLineOrWithItsError() {
        // privacyName and privacyUrl come from GYManager's pre-login result, which copies the
        // line's carrier name and terms URL. number is the line's masked phone number.
        val ready = call("prepareGetuiOneClickLogin") as Map<*, *>
        assertEquals(true, ready["success"])
        assertEquals(30000, ready["code"])
        assertEquals("138****5678", ready["number"])
        assertEquals("中国移动", ready["privacyName"])
        assertEquals(termsUrl, ready["privacyUrl"])
        assertTrue(ready["message"].toString().isNotBlank())

        // With no line, the SDK calls onFailed. The reply has success false and carries the
        // errorDesc from the failure JSON as its message.
        GYManager.getInstance().carrierLine = null
        val failed = call("prepareGetuiOneClickLogin") as Map<*, *>
        assertEquals(false, failed["success"])
        assertEquals("未检测到运营商网络，无法一键登录", failed["message"])
    }

    @Test
    fun withoutAnActivityPrepareAndLaunchAnswerCodeMinusOne() {
        // A bare engine with the plugin added but no activity attached: both calls answer at once
        // with code -1 and start nothing.
        val engine = FlutterEngine(app).apply { plugins.add(FlutterUiPlugin()) }
        listOf("prepareGetuiOneClickLogin", "launchGetuiOneClickLogin").forEach {
            assertEquals(-1, (engine.binaryMessenger.invokeFromDart(ui, it).value as Map<*, *>)["code"])
        }
    }

    @Test
    fun launchStartsTheLoginPageOnlyWhileNoneShows() {
        // The first launch answers at once and leaves its intent on MainActivity, with the privacy
        // URL carried as an extra.
        val first = call("launchGetuiOneClickLogin", mapOf("userAgreementUrl" to "u", "privacyAgreementUrl" to "p")) as Map<*, *>
        assertEquals("已拉起一键登录", first["message"])
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GetuiOneClickLoginActivity::class.java.name, intent.component?.className)
        assertEquals("p", intent.getStringExtra(GetuiOneClickLoginActivity.EXTRA_PRIVACY_AGREEMENT_URL))

        // Creating the page from that intent counts as the page showing. While it exists, a second
        // launch gets a different message and starts nothing.
        val page = Robolectric.buildActivity(GetuiOneClickLoginActivity::class.java, intent).create()
        val second = call("launchGetuiOneClickLogin") as Map<*, *>
        assertEquals("一键登录页面已展示", second["message"])
        assertNull(shadowOf(main).nextStartedActivity)
        page.destroy()
    }

    @Test
    fun loginNeedsTheBoxCheckedThenSendsTheTokenToDart() {
        // Calling prepare first fills GYManager's pre-login result, which holds the carrier name
        // and terms URL.
        call("prepareGetuiOneClickLogin")
        val page = openLoginPage()
        val texts = page.views().filterIsInstance<TextView>().map { it.text.toString() }
        // eAccountLogin writes the masked number into the page's number view when the page binds
        // it. The carrier name appears both in the provider line and as the last agreement title.
        assertTrue(texts.containsAll(listOf("138****5678", "中国移动 提供认证服务", "我已阅读并同意《用户协议》《隐私政策》及《中国移动》")))

        // With the box unchecked, the press ends at a toast and no auth result reaches Dart.
        page.loginButton().performClick()
        idle()
        assertEquals("请先勾选并阅读运营商认证服务条款", ShadowToast.getTextOfLatestToast())
        assertTrue(authResults().isEmpty())

        // Setting the check directly is enough. The next press lets GYManager post success with a
        // fresh token, and the plugin forwards the token with the number and gyuid to Dart.
        page.views().filterIsInstance<CheckBox>().single().isChecked = true
        page.loginButton().performClick()
        idle()
        val result = authResults().single()
        assertEquals(true, result["success"])
        assertEquals("138****5678", result["number"])
        assertTrue(result["token"].toString().isNotBlank() && result["gyuid"].toString().isNotBlank())
        page.close()
    }

    @Test
    fun sdkFailureShowsItsMessageOnThePage() {
        val page = openLoginPage()
        page.views().filterIsInstance<CheckBox>().single().isChecked = true
        // The line is cleared after the page has bound it, so the press fails inside the SDK.
        // Compose draws the error text on the page, and Dart gets no result.
        GYManager.getInstance().carrierLine = null
        page.loginButton().performClick()
        compose.onNodeWithText("未检测到运营商网络，无法一键登录").assertExists()
        assertTrue(authResults().isEmpty())
        page.close()
    }

    @Test
    fun otherWaysOutSendTheirActionAndClose() {
        // Each way out gets a fresh page and must send exactly one result with its action, then
        // finish the page. A back press counts as switching to phone login, the same as the
        // other-number text.
        val ways = listOf<Pair<String, ActivityScenario<GetuiOneClickLoginActivity>.() -> Unit>>(
            "switch_to_phone_login" to { compose.onNodeWithText("其他手机号登录").performClick() },
            "switch_to_phone_login" to { onActivity { it.onBackPressedDispatcher.onBackPressed() } },
            "login_with_wechat" to { compose.onNodeWithContentDescription("微信登录").performClick() },
            "open_user_agreement" to { clickAgreement("《用户协议》") },
            "open_privacy_agreement" to { clickAgreement("《隐私政策》") },
        )
        ways.forEach { (action, leave) ->
            val page = openLoginPage()
            page.leave()
            idle()
            assertEquals(action, authResults().last()["action"])
            page.onActivity { assertTrue(it.isFinishing) }
            page.close()
        }
        // Every earlier way sent exactly one result, so the total equals the number of ways.
        assertEquals(ways.size, authResults().size)

        // The carrier's own terms title behaves differently. It opens the line's terms URL with
        // ACTION_VIEW and leaves the page open.
        val page = openLoginPage()
        page.clickAgreement("《中国移动》")
        page.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(termsUrl, opened.dataString)
            assertFalse(it.isFinishing)
        }
        page.close()
    }

    @Test
    fun completeFromDartClosesOnSuccessShowsFailuresAndNeedsAPage() {
        // With no page showing, completing answers false.
        assertEquals(false, call("completeGetuiOneClickLogin", mapOf("success" to true)))

        val page = openLoginPage()
        // With a page showing, a failed completion returns true, shows its message and keeps the
        // page open. A successful one then finishes the page.
        assertEquals(true, call("completeGetuiOneClickLogin", mapOf("success" to false, "message" to "账号已被冻结")))
        compose.onNodeWithText("账号已被冻结").assertExists()
        assertEquals(true, call("completeGetuiOneClickLogin", mapOf("success" to true)))
        page.onActivity { assertTrue(it.isFinishing) }
        page.close()
    }

    @Test
    fun agreementSpanOpensItsUrlUnlessBlankAndIsYellowWithoutUnderline() {
        // get() without create() gives an activity object used only as a context for the span and
        // the view.
        val page = Robolectric.buildActivity(GetuiOneClickLoginActivity::class.java).get()
        // The span ignores a blank URL, so no activity is started.
        AgreementClickableSpan(" ", page).onClick(View(page))
        assertNull(shadowOf(page).nextStartedActivity)

        val span = AgreementClickableSpan(termsUrl, page)
        span.onClick(View(page))
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(termsUrl, opened.dataString)
        // The paint starts underlined so the test can see updateDrawState turn the underline off
        // and set the link colour.
        val paint = TextPaint().apply { isUnderlineText = true }
        span.updateDrawState(paint)
        assertEquals(Color.parseColor("#FFDE00"), paint.color)
        assertFalse(paint.isUnderlineText)
    }
}
