/*
 * Bridges Flutter calls to native Android features. One handler serves two method channels, and
 * onMethodCall picks an action by method name and always answers through the given Result. The
 * engine callbacks hold the application context and the static instance, and the activity
 * callbacks hold the current Activity. Calls that need an Activity reply with a failure map when
 * none is attached. Other code can reach the live instance through getInstance and send one-click
 * auth results back to Flutter with dispatchGetuiOneClickAuthResult, which posts to the main
 * looper.
 */
package com.pelratix.yaya.yaya_flutter.plugins

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.pelratix.yaya.yaya_flutter.LogManager
import com.pelratix.yaya.yaya_flutter.getui.GetuiOneClickLoginActivity
import com.pelratix.yaya.yaya_flutter.getui.GetuiOneClickSdk
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale

/**
 * Flutter UI 插件，统一处理 UI 层向原生发送的调用并执行 Android 原生能力。
 */
class FlutterUiPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine; dispatchGetuiOneClickAuthResult checks isInitialized before
     * using it.
     */
    private lateinit var channel: MethodChannel
    private lateinit var pushChannel: MethodChannel
    private var context: Context? = null
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Bound to the main looper so channel.invokeMethod runs on the platform thread whichever
     * thread calls dispatchGetuiOneClickAuthResult.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "FlutterUiPlugin"
        private const val CHANNEL = "plugin_ui_service"
        private const val PUSH_CHANNEL = "com.pelratix.yaya/push"

        // Volatile so threads other than the one running attach and detach see the latest value;
        // it is null before the engine attaches and after it detaches.
        @Volatile
        private var current: FlutterUiPlugin? = null

        fun getInstance(): FlutterUiPlugin? {
            return current
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)

        pushChannel = MethodChannel(flutterPluginBinding.binaryMessenger, PUSH_CHANNEL)
        // Both channels share this handler, so a method name on either channel reaches the same
        // branch in onMethodCall.
        pushChannel.setMethodCallHandler(this)

        context = flutterPluginBinding.applicationContext
        current = this
        LogManager.d(TAG, "FlutterUiPlugin 已初始化")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        pushChannel.setMethodCallHandler(null)
        context = null
        current = null
        LogManager.d(TAG, "FlutterUiPlugin 已销毁")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // 后台控制
            "moveAppToBackground" -> {
                // With no attached Activity nothing moves, yet the reply below is still true.
                activity?.moveTaskToBack(true)
                result.success(true)
            }
            // 推送服务（仅记录日志）
            "initPush", "enablePush", "disablePush",
            "bindUserId", "unbindUserId" -> {
                handlePushMethod(call, result)
            }
            "prepareGetuiOneClickLogin" -> {
                handlePrepareGetuiOneClickLogin(result)
            }
            "nativeLog" -> {
                handleNativeLog(call, result)
            }
            "launchGetuiOneClickLogin" -> {
                handleLaunchGetuiOneClickLogin(call, result)
            }
            "completeGetuiOneClickLogin" -> {
                handleCompleteGetuiOneClickLogin(call, result)
            }
            else -> {
                LogManager.w(TAG, "未知方法调用: ${call.method}")
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
    }

    /**
     * A configuration change clears the Activity until onReattachedToActivityForConfigChanges sets
     * it again through onAttachedToActivity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        detachActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        detachActivity()
    }

    private fun detachActivity() {
        activityBinding = null
        activity = null
    }

    private fun handlePushMethod(call: MethodCall, result: Result) {
        LogManager.i(TAG, "收到推送通道调用: method=${call.method}, args=${call.arguments}")
        // 这里仅记录调用，不实现推送能力。
        result.success(true)
    }

    private fun handleNativeLog(call: MethodCall, result: Result) {
        val payload = call.arguments as? Map<*, *>
        // The level is lowercased and defaults to "i". For example, {"level":"W"} becomes "w" and
        // logs a warning, a missing or empty level logs info, and an unknown level such as "x"
        // falls through to info.
        val level = payload?.get("level")?.toString()?.lowercase(Locale.ROOT).orEmpty().ifEmpty { "i" }
        // If the arguments are not a map, such as a plain string "hi", that string is the message.
        // If there are no arguments, the message is empty.
        val message = payload?.get("message")?.toString()
            ?: call.arguments?.toString().orEmpty()

        when (level) {
            "d" -> LogManager.d(TAG, message)
            "w" -> LogManager.w(TAG, message)
            "e" -> LogManager.e(TAG, message)
            else -> LogManager.i(TAG, message)
        }

        result.success(true)
    }

    private fun handlePrepareGetuiOneClickLogin(result: Result) {
        // Read into a local once, so a detach during the call cannot change the Activity between
        // the null check and its use.
        val currentActivity = activity
        if (currentActivity == null) {
            result.success(
                mapOf(
                    "success" to false,
                    "code" to -1,
                    "message" to "当前页面未附着 Activity，无法预加载一键登录"
                )
            )
            return
        }

        // The reply goes through runOnUiThread, so result.success runs on the UI thread whatever
        // thread the SDK callback uses.
        GetuiOneClickSdk.prepareLogin(currentActivity) { prepareResult ->
            currentActivity.runOnUiThread {
                result.success(prepareResult.toMap())
            }
        }
    }

    private fun handleLaunchGetuiOneClickLogin(call: MethodCall, result: Result) {
        val currentActivity = activity
        val payload = call.arguments as? Map<*, *>
        // Missing URLs become empty strings, so both extras are always put on the intent.
        val userAgreementUrl = payload?.get("userAgreementUrl")?.toString().orEmpty()
        val privacyAgreementUrl = payload?.get("privacyAgreementUrl")?.toString().orEmpty()

        if (currentActivity == null) {
            result.success(
                mapOf(
                    "success" to false,
                    "code" to -1,
                    "message" to "当前页面未附着 Activity，无法拉起一键登录"
                )
            )
            return
        }

        // If the login page is already showing, the call reports success without starting a second
        // copy.
        if (GetuiOneClickLoginActivity.isActive()) {
            result.success(
                mapOf(
                    "success" to true,
                    "code" to 0,
                    "message" to "一键登录页面已展示"
                )
            )
            return
        }

        val intent = Intent(currentActivity, GetuiOneClickLoginActivity::class.java).apply {
            putExtra(GetuiOneClickLoginActivity.EXTRA_USER_AGREEMENT_URL, userAgreementUrl)
            putExtra(GetuiOneClickLoginActivity.EXTRA_PRIVACY_AGREEMENT_URL, privacyAgreementUrl)
        }
        // The reply below only confirms that startActivity was called. It says nothing about the
        // login outcome.
        currentActivity.startActivity(intent)
        result.success(
            mapOf(
                "success" to true,
                "code" to 0,
                "message" to "已拉起一键登录"
            )
        )
    }

    private fun handleCompleteGetuiOneClickLogin(call: MethodCall, result: Result) {
        val payload = call.arguments as? Map<*, *>
        // This is true only when the value is Boolean true. A string "true" or the number 1 gives
        // false.
        val success = payload?.get("success") == true
        val message = payload?.get("message")?.toString()
        result.success(GetuiOneClickLoginActivity.completeFromFlutter(success, message))
    }

    fun dispatchGetuiOneClickAuthResult(resultMap: Map<String, Any?>): Boolean {
        // Returns false if the engine has never attached, because the channel does not exist yet.
        if (!this::channel.isInitialized) {
            return false
        }
        // A true return means the message was queued on the main looper, not that Flutter received
        // it.
        mainHandler.post {
            channel.invokeMethod("getuiOneClickAuthResult", resultMap)
        }
        return true
    }
}
