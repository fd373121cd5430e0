/*
 * Runs a native phone-number one-click login screen and reports every outcome to Flutter through
 * one result channel. On creation it draws a Compose layout that hosts a set of native views, then
 * asks GetuiOneClickSdk to prepare login; on success it fills those views and hands the same
 * instances to GYManager.eAccountLogin, which drives the actual authorization. A token result is
 * sent to Flutter and the page stays open until Flutter calls completeFromFlutter, while back,
 * other-number, WeChat and own-agreement taps send an action result and close the page. The
 * companion keeps a weak reference to the live page so Flutter can reach it.
 */
package com.pelratix.yaya.yaya_flutter.getui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.g.gysdk.EloginActivityParam
import com.g.gysdk.GYManager
import com.g.gysdk.GYResponse
import com.g.gysdk.GyCallBack
import com.pelratix.yaya.yaya_flutter.LogManager
import com.pelratix.yaya.yaya_flutter.R
import com.pelratix.yaya.yaya_flutter.plugins.FlutterUiPlugin
import java.lang.ref.WeakReference
import org.json.JSONObject

/** 个推一键登录认证页面，保留在原生层处理手机认证。 */
@Suppress("DEPRECATION")
class GetuiOneClickLoginActivity : ComponentActivity() {
  /** 状态提示条显示的简短状态文案。 */
  private var statusMessage by mutableStateOf("正在准备本机号码认证...")

  /** 是否仍处于 EGis/预取/等待运营商返回等加载阶段。 */
  private var loading by mutableStateOf(true)

  /** 是否已经把真正的一键登录请求交给个推 SDK。 */
  private var submitted by mutableStateOf(false)

  /** EGis 授权页必须绑定原生手机号展示控件。 */
  private val numberTextView by lazy {
    // The view is created once on first access and is shared by the Compose tree through
    // AndroidView and by the SDK through setNumberTextview, so text set in renderPrivacy shows in
    // both.
    TextView(this).apply {
      textSize = 30f
      typeface = Typeface.DEFAULT_BOLD
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      letterSpacing = 0.03f
    }
  }

  /** EGis 授权页运营商/品牌文案控件。 */
  private val sloganTextView by lazy {
    TextView(this).apply {
      textSize = 15f
      setTextColor(Color.parseColor("#E6F2F2F2"))
      gravity = Gravity.CENTER
    }
  }

  /** 真正触发 SDK 获取 token 的按钮。 */
  private val loginButton by lazy {
    Button(this).apply {
      text = "手机号一键登录"
      textSize = 18f
      typeface = Typeface.DEFAULT_BOLD
      isAllCaps = false
      minHeight = dpToPx(58)
      minimumHeight = dpToPx(58)
      elevation = 0f
      setTextColor(Color.parseColor("#181818"))
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // 999 dp is far more than half the 58 dp height, so the corners clamp into a full pill
        // shape; with density 3 this is 2997 px.
        cornerRadius = dpToPx(999).toFloat()
        setColor(Color.parseColor("#FFDE00"))
      }
    }
  }

  /** 个推 EGis 授权页使用的原生 CheckBox；未勾选时登录点击会被拦截。 */
  private val privacyCheckBox by lazy {
    CheckBox(this).apply {
      // The box starts unchecked and renderPrivacy clears it again, so the user must tick it after
      // every successful prepare before the login click is accepted.
      isChecked = false
      text = ""
      buttonTintList = ColorStateList.valueOf(Color.parseColor("#FFDE00"))
      setPadding(0, 0, 0, 0)
    }
  }

  /** 展示《用户协议》《隐私政策》《运营商认证服务条款》可点击文案。 */
  private val privacyTextView by lazy {
    TextView(this).apply {
      textSize = 12f
      setTextColor(Color.parseColor("#F0FFFFFF"))
      highlightColor = Color.TRANSPARENT
      // LinkMovementMethod is what routes taps to the ClickableSpans built in buildPrivacySpan;
      // without it the agreement titles would not respond.
      movementMethod = LinkMovementMethod.getInstance()
      setLineSpacing(dpToPx(3).toFloat(), 1f)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registers this page as the one completeFromFlutter and isActive look at; a newer page
    // replaces an older one here.
    activeInstanceRef = WeakReference(this)
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    // The window draws behind the system bars, which is why the main Column adds statusBarsPadding
    // and navigationBarsPadding.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    WindowInsetsControllerCompat(window, window.decorView).apply {
      isAppearanceLightStatusBars = true
      isAppearanceLightNavigationBars = false
    }
    // Back does not simply finish: it sends the switch_to_phone_login action to Flutter first, the
    // same path as the other-number link.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        finishForAlternativeLogin()
      }
    })
    setContent {
      MaterialTheme {
        Surface(
          modifier = Modifier.fillMaxSize(),
          color = androidx.compose.ui.graphics.Color(0xFF0F171A),
        ) {
          OneClickLoginScreen()
        }
      }
    }
    // 界面布局完成后再启动一键登录流程。
    window.decorView.post { launchOneClickFlow() }
  }

  override fun onDestroy() {
    // Clears the shared reference only when it still points to this page, so a newer page that
    // registered before this one is destroyed keeps its entry.
    if (activeInstanceRef?.get() === this) {
      activeInstanceRef = null
    }
    super.onDestroy()
  }

  @Composable
  private fun OneClickLoginScreen() {
    Box(modifier = Modifier.fillMaxSize()) {
      BackdropImage()
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(
            Brush.verticalGradient(
              listOf(
                androidx.compose.ui.graphics.Color(0x33000000),
                androidx.compose.ui.graphics.Color(0x26000000),
                androidx.compose.ui.graphics.Color(0x99000000),
              ),
            ),
          ),
      )

      // 用户可通过系统返回键离开一键登录页。
      Column(
        modifier = Modifier
          .fillMaxSize()
          .statusBarsPadding()
          .navigationBarsPadding()
          .padding(horizontal = 30.dp, vertical = 18.dp),
      ) {
        Spacer(modifier = Modifier.height(74.dp))
        Text(
          text = "登录后更精彩",
          color = androidx.compose.ui.graphics.Color.White,
          fontSize = 30.sp,
          fontWeight = FontWeight.ExtraBold,
          lineHeight = 38.sp,
        )

        Spacer(modifier = Modifier.weight(1f))

        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // The chip shows while loading or while a message is pending; renderPrivacy sets loading
          // false and the message to empty, which hides it until an error or a new waiting state
          // sets one again.
          if (loading || statusMessage.isNotBlank()) {
            StatusChip()
            Spacer(modifier = Modifier.height(18.dp))
          }

          // The factory returns the existing lazy view instead of a new one, so the SDK and the
          // screen work on the same object.
          AndroidView(factory = { numberTextView }, modifier = Modifier.fillMaxWidth())
          Spacer(modifier = Modifier.height(14.dp))
          AndroidView(factory = { sloganTextView }, modifier = Modifier.fillMaxWidth())
          Spacer(modifier = Modifier.height(34.dp))

          AndroidView(
            factory = { loginButton },
            modifier = Modifier
              .fillMaxWidth()
              .height(58.dp),
          )

          Spacer(modifier = Modifier.height(18.dp))
          Text(
            text = "其他手机号登录",
            modifier = Modifier.clickable { finishForAlternativeLogin() },
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }

        Spacer(modifier = Modifier.weight(1.1f))

        OtherLoginSection()
        Spacer(modifier = Modifier.height(30.dp))
        AgreementSection()
      }
    }
  }

  @Composable
  private fun BackdropImage() {
    Image(
      painter = painterResource(id = R.drawable.login_bg),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      alignment = Alignment.TopCenter,
      contentScale = ContentScale.Crop,
    )
  }

  @Composable
  private fun StatusChip() {
    Row(
      modifier = Modifier
        .clip(RoundedCornerShape(999.dp))
        .background(
          androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.2f),
        )
        .padding(horizontal = 14.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The spinner appears only in loading states; after showInlineError the chip keeps the
      // message but drops the spinner.
      if (loading) {
        CircularProgressIndicator(
          modifier = Modifier.size(14.dp),
          color = androidx.compose.ui.graphics.Color(0xFFFFDE00),
          strokeWidth = 2.dp,
          trackColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f),
        )
        Spacer(modifier = Modifier.width(10.dp))
      }
      Text(
        text = statusMessage,
        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f),
        fontSize = 12.sp,
      )
    }
  }

  @Composable
  private fun OtherLoginSection() {
    Column(
      modifier = Modifier.fillMaxWidth(),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(
          modifier = Modifier
            .weight(1f)
            .height(1.dp)
            .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.24f)),
        )
        Text(
          text = "其他登录方式",
          modifier = Modifier.padding(horizontal = 18.dp),
          color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.92f),
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
        )
        Box(
          modifier = Modifier
            .weight(1f)
            .height(1.dp)
            .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.24f)),
        )
      }

      Spacer(modifier = Modifier.height(24.dp))
      Row(
        horizontalArrangement = Arrangement.spacedBy(34.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        LoginMethodBadge(
          onClick = { finishForAction("login_with_wechat", "已切换到微信登录") },
        )
      }
    }
  }

  @Composable
  private fun LoginMethodBadge(
    onClick: () -> Unit,
  ) {
    Box(
      modifier = Modifier
        .size(52.dp)
        .clip(CircleShape)
        .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.22f))
        .clickable(onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      Image(
        painter = painterResource(id = R.drawable.wechat_logo),
        contentDescription = "微信登录",
        modifier = Modifier.size(26.dp),
      )
    }
  }

  @Composable
  private fun AgreementSection() {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.Top,
    ) {
      AndroidView(
        factory = { privacyCheckBox },
        modifier = Modifier.padding(top = 1.dp),
      )
      Spacer(modifier = Modifier.width(8.dp))
      AndroidView(factory = { privacyTextView }, modifier = Modifier.weight(1f))
    }
  }

  /**
   * 页面一进来就预取 token，仅拿到授权页展示数据。
   */
  private fun launchOneClickFlow() {
    // Once eAccountLogin has been started, a repeated launch returns at once instead of preparing
    // a second time.
    if (submitted) return

    // The callback result is handled inside runOnUiThread because it writes Compose state and
    // native views.
    GetuiOneClickSdk.prepareLogin(this) { result ->
      runOnUiThread {
        if (!result.success) {
          // A blank SDK message falls back to the default text.
          showInlineError(result.message.ifBlank { "当前网络环境暂不支持一键登录" })
          return@runOnUiThread
        }

        // Views are filled before startAccountLogin so the SDK receives them already showing the
        // number, slogan and agreement text.
        renderPrivacy(result)
        startAccountLogin()
      }
    }
  }

  /**
   * 将预取结果渲染到 EGis 授权页控件上。
   */
  private fun renderPrivacy(result: GetuiOneClickResult) {
    // A null number falls back to the generic 本机号码 label.
    numberTextView.text = result.number ?: "本机号码"
    // An empty name is treated like null, for the slogan and the agreement title.
    val providerName = result.privacyName?.takeIf { it.isNotEmpty() }
    sloganTextView.text = if (providerName != null) {
      "$providerName 提供认证服务"
    } else {
      "运营商提供认证服务"
    }
    privacyCheckBox.isChecked = false
    // A null privacyUrl becomes an empty string, which makes the provider agreement link do
    // nothing when tapped.
    privacyTextView.text = buildPrivacySpan(
      title = providerName ?: "运营商认证服务条款",
      url = result.privacyUrl.orEmpty(),
    )
    loading = false
    statusMessage = ""
  }

  /**
   * 构建协议勾选文案，统一保持白色无下划线的链接样式。
   */
  private fun buildPrivacySpan(title: String, url: String): CharSequence {
    val builder = SpannableStringBuilder("我已阅读并同意")
    appendActionAgreement(builder, "《用户协议》", "open_user_agreement")
    appendActionAgreement(builder, "《隐私政策》", "open_privacy_agreement")
    builder.append("及")
    // With providerName X the link reads 《X》; with a null or empty name it reads 《运营商认证服务条款》, so
    // the whole text becomes 我已阅读并同意《用户协议》《隐私政策》及《运营商认证服务条款》.
    appendClickableAgreement(builder, "《$title》", url)
    return builder
  }

  /**
   * 自有协议点击后把对应动作回传 Flutter 并关闭本页。
   */
  private fun appendActionAgreement(
    builder: SpannableStringBuilder,
    text: String,
    action: String,
  ) {
    // The start is taken before appending so the span covers exactly the new text;
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as 及, outside the link.
    val start = builder.length
    builder.append(text)
    builder.setSpan(
      object : ClickableSpan() {
        override fun onClick(widget: View) {
          // The message becomes 查看 plus the bracketed title, for example 查看《用户协议》, and the action
          // tells Flutter which document to open after this page closes.
          finishForAction(action = action, message = "查看$text")
        }

        override fun updateDrawState(ds: TextPaint) {
          // Overriding updateDrawState replaces the default link color and underline, so each
          // agreement title stays white like the surrounding text.
          ds.color = Color.parseColor("#FFFFFFFF")
          ds.isUnderlineText = false
        }
      },
      start,
      builder.length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
  }

  /**
   * 运营商协议 URL 来自个推预取结果，点击后直接打开。
   */
  private fun appendClickableAgreement(
    builder: SpannableStringBuilder,
    text: String,
    url: String,
  ) {
    val start = builder.length
    builder.append(text)
    builder.setSpan(
      object : ClickableSpan() {
        override fun onClick(widget: View) {
          // A blank URL makes the tap a no-op instead of starting a view intent with an empty Uri.
          if (url.isBlank()) return
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // The intent starts a separate task so the browser does not stack on top of the login
            // page.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
          ds.color = Color.parseColor("#FFFFFFFF")
          ds.isUnderlineText = false
        }
      },
      start,
      builder.length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
  }

  /**
   * 启动个推授权页登录，成功后把 token 结果交给 Flutter 完成账号登录。
   */
  private fun startAccountLogin() {
    // UI errors reported by the SDK go only to the log through handleUiError and do not change the
    // status chip.
    val uiListener = object : EloginActivityParam.UIErrorListener {
      override fun onError(msg: String) {
        LogManager.w(TAG, "UIErrorListener.onError: $msg")
        handleUiError(msg)
      }
    }

    val activityParam = EloginActivityParam()
      .setActivity(this)
      .setNumberTextview(numberTextView)
      .setSloganTextview(sloganTextView)
      .setLoginButton(loginButton)
      .setPrivacyCheckbox(privacyCheckBox)
      .setPrivacyTextview(privacyTextView)
      .setUiErrorListener(uiListener)
      .setLoginOnClickListener {
        // An unchecked box shows a toast and then throws, so the waiting status below is never set
        // for that click.
        if (!privacyCheckBox.isChecked) {
          Toast.makeText(this, "请先勾选并阅读运营商认证服务条款", Toast.LENGTH_SHORT).show()
          throw IllegalStateException("请先勾选运营商认证服务条款")
        }

        // 已勾选协议，进入等待运营商授权状态。
        statusMessage = "正在请求运营商授权..."
        loading = true
      }

    // Marked before the call so that any later launchOneClickFlow returns early even if the SDK
    // answers later or fails.
    submitted = true
    GYManager.getInstance().eAccountLogin(activityParam, TIMEOUT, object : GyCallBack {
      override fun onSuccess(response: GYResponse) {
        LogManager.i(
          TAG,
          "eAccountLogin success: code=${response.code}, msg=${response.msg}",
        )

        // The SDK can report success without usable data; parseAccountLoginSuccess decides, and a
        // result without success is shown as a missing token or gyuid.
        val authResult = GetuiOneClickSdk.parseAccountLoginSuccess(response)
        if (authResult.success) {
          statusMessage = "正在登录..."
          loading = true
          // When the result reaches Flutter, the page keeps its loading state until
          // completeFromFlutter closes it or shows Flutter's error; if it cannot be sent, the page
          // shows a retry message.
          if (!emitAuthResult(authResult)) {
            showInlineError("登录通道不可用，请重试")
          }
        } else {
          showInlineError("一键登录返回成功但缺少 token 或 gyuid")
        }
      }

      override fun onFailed(response: GYResponse) {
        LogManager.e(TAG, "eAccountLogin failed: code=${response.code}, msg=${response.msg}")
        // Failures keep the user on this page with a readable message instead of closing it.
        showInlineError(readErrorMessage(response))
      }
    })
  }

  /**
   * 从 SDK 返回结果中提取用户可读错误信息。
   */
  private fun readErrorMessage(response: GYResponse): String {
    // The message is read as JSON first: a msg with a non-blank errorDesc yields that field; a
    // JSON msg without it yields the raw msg; a non-JSON msg throws and also yields the raw msg; a
    // null msg parses as an empty object and yields 一键登录失败.
    return try {
      val json = JSONObject(response.msg ?: "{}")
      json.optString("errorDesc").ifBlank {
        response.msg ?: "一键登录失败"
      }
    } catch (e: Exception) {
      response.msg ?: "一键登录失败"
    }
  }

  /**
   * Flutter 侧完成登录请求后的结果回传，只用于更新原生页状态或关闭页面。
   */
  private fun handleFlutterLoginCompletion(success: Boolean, message: String?) {
    // Wrapped in runOnUiThread because completeFromFlutter may be called from any thread and this
    // writes Compose state or finishes the activity.
    runOnUiThread {
      if (success) {
        finishAuthPage()
      } else {
        showInlineError(message ?: "登录失败，请重试")
      }
    }
  }

  /**
   * 通过 FlutterUiPlugin 把认证结果发给 Flutter，返回是否发送成功。
   */
  private fun emitAuthResult(result: GetuiOneClickResult): Boolean {
    // A missing plugin instance gives null, and null == true is false, so this returns true only
    // when dispatch itself returned true.
    return FlutterUiPlugin.getInstance()?.dispatchGetuiOneClickAuthResult(result.toMap()) == true
  }

  /**
   * 保留刚认证失败的原因，让用户停留在原生授权页继续重试。
   */
  private fun showInlineError(message: String) {
    // Dropping loading re-enables the plain chip, and the message stays on screen until the next
    // state change replaces it.
    loading = false
    statusMessage = message
  }

  /**
   * SDK 的 UI 提示不展示给用户，只记录日志。
   */
  private fun handleUiError(message: String) {
    // Blank SDK messages are skipped entirely, not even logged.
    if (message.isBlank()) return
    LogManager.w(TAG, "忽略一键登录页面 UI 提示: $message")
  }

  /**
   * 把统一结果返回 Flutter 后关闭本页。
   */
  private fun emitResultAndFinish(result: GetuiOneClickResult) {
    // The send result is not checked here; the page closes whether or not Flutter received the
    // action.
    emitAuthResult(result)
    finishAuthPage()
  }

  /**
   * 关闭原生认证 Activity。
   */
  private fun finishAuthPage() {
    // Prevents a second finish and a second transition when two exits race, for example a back
    // press followed by a Flutter completion.
    if (isFinishing) return
    finish()
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }

  /**
   * 用户选择其他登录方式或按返回键：通知 Flutter 切换到手机号登录。
   */
  private fun finishForAlternativeLogin() {
    finishForAction("switch_to_phone_login", "已切换到其他登录方式")
  }

  /**
   * 无需执行个推登录 token 的动作也通过统一结果通道回传。
   */
  private fun finishForAction(action: String, message: String) {
    // Non-login exits always use success false and code 0, and Flutter tells them apart by the
    // action string.
    emitResultAndFinish(
      GetuiOneClickResult(
        success = false,
        code = 0,
        message = message,
        action = action,
      ),
    )
  }

  /**
   * dp 转像素。
   */
  private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

  companion object {
    const val EXTRA_USER_AGREEMENT_URL = "extra_user_agreement_url"
    const val EXTRA_PRIVACY_AGREEMENT_URL = "extra_privacy_agreement_url"
    private const val TAG = "GetuiOneClickLogin"
    // Passed to eAccountLogin as its timeout argument.
    private const val TIMEOUT = 5000

    // Volatile makes a write from onCreate or onDestroy visible to a thread calling isActive or
    // completeFromFlutter.
    @Volatile
    private var activeInstanceRef: WeakReference<GetuiOneClickLoginActivity>? = null

    /**
     * 当前是否存在活跃的一键登录页。
     */
    fun isActive(): Boolean = activeInstanceRef?.get() != null

    /**
     * Flutter 侧一键登录接口完成后，通知当前原生授权页更新状态。
     */
    fun completeFromFlutter(success: Boolean, message: String?): Boolean {
      // Returns false when no page is registered or it has been collected, so the caller can tell
      // that nothing was updated.
      val activity = activeInstanceRef?.get() ?: return false
      activity.handleFlutterLoginCompletion(success, message)
      return true
    }
  }
}
