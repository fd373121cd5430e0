/*
 * Wraps the one-click login SDK in a lazily initialized singleton and turns its responses into
 * GetuiOneClickResult values. prepareLogin first runs preInit once, then runs init once; callers
 * that arrive during init wait in pendingInitCallbacks until the SDK reports back. After init it
 * reuses a still-valid pre-login result or starts ePreLogin. Response msg strings are parsed as
 * JSON where possible, and privacy name and URL come from the SDK's current pre-login result. The
 * init flags are volatile, and the callback queue is guarded by this object's monitor.
 */
package com.pelratix.yaya.yaya_flutter.getui

import android.content.Context
import com.g.gysdk.GYManager
import com.g.gysdk.GYResponse
import com.g.gysdk.GyCallBack
import com.g.gysdk.GyConfig
import com.pelratix.yaya.yaya_flutter.LogManager
import org.json.JSONObject

internal object GetuiOneClickSdk {
  private const val TAG = "GetuiOneClickSdk"
  /**
   * Reported when there is no SDK response to copy a code from, as on the cached pre-login and
   * already-initialized paths.
   */
  private const val SUCCESS_CODE = 30000
  /**
   * Passed to ePreLogin as its timeout argument.
   */
  private const val DEFAULT_TIMEOUT = 5000

  @Volatile
  private var hasPreInit = false

  @Volatile
  private var hasInit = false

  @Volatile
  private var initInProgress = false

  // Callbacks waiting for the in-flight SDK init to complete
  private val pendingInitCallbacks = mutableListOf<(GetuiOneClickResult) -> Unit>()

  fun prepareLogin(
    context: Context,
    callback: (GetuiOneClickResult) -> Unit
  ) {
    ensureInitialized(context) { initResult ->
      if (!initResult.success) {
        callback(initResult)
        return@ensureInitialized
      }

      // A still-valid cached pre-login skips the network call, and the result then carries
      // SUCCESS_CODE and a fixed message.
      if (GYManager.getInstance().isPreLoginResultValid) {
        callback(buildPreloginReadyResult())
        return@ensureInitialized
      }

      GYManager.getInstance().ePreLogin(
        DEFAULT_TIMEOUT,
        object : GyCallBack {
          override fun onSuccess(response: GYResponse) {
            LogManager.i(TAG, "ePreLogin success: code=${response.code}, msg=${response.msg}")
            callback(buildPreloginReadyResult(response))
          }

          override fun onFailed(response: GYResponse) {
            LogManager.w(TAG, "ePreLogin failed: code=${response.code}, msg=${response.msg}")
            callback(parseResponse(response, success = false))
          }
        }
      )
    }
  }

  /**
   * Success needs both a non-blank token from the msg JSON and a non-blank gyuid, so a token with
   * a blank gyuid still yields success=false while keeping code and number.
   */
  fun parseAccountLoginSuccess(response: GYResponse): GetuiOneClickResult {
    val payload = parseJson(response.msg)
    val accessToken = readPayloadString(payload, "token")
    val gyuid = response.gyuid?.takeIf { it.isNotBlank() }
    val success = !accessToken.isNullOrBlank() && !gyuid.isNullOrBlank()

    return GetuiOneClickResult(
      success = success,
      code = response.code,
      message = extractReadableMessage(response.msg, "一键登录成功"),
      token = accessToken,
      gyuid = gyuid,
      number = readPayloadString(payload, "number"),
      privacyName = currentPrivacyName(),
      privacyUrl = currentPrivacyUrl()
    )
  }

  private fun ensureInitialized(
    context: Context,
    callback: (GetuiOneClickResult) -> Unit
  ) {
    preInitIfNeeded(context)
    // Lock-free fast path: hasInit is volatile, so a finished init seen here answers at once
    // without queuing.
    if (hasInit) {
      callback(successResult("个验 SDK 已初始化"))
      return
    }

    // Adding the callback and testing initInProgress under one lock means only the first caller of
    // a burst starts init, and later callers are answered by finishInit.
    synchronized(this) {
      pendingInitCallbacks += callback
      if (initInProgress) {
        return
      }
      initInProgress = true
    }

    val config = GyConfig.with(context.applicationContext)
      .preLoginUseCache(true)
      .debug(false)
      .eLoginDebug(false)
      .callBack(object : GyCallBack {
        override fun onSuccess(response: GYResponse) {
          LogManager.i(TAG, "init success: code=${response.code}, msg=${response.msg}")
          // Set before finishInit so callers arriving afterwards take the fast path instead of
          // queuing.
          hasInit = true
          finishInit(successResult(response.msg ?: "个验 SDK 初始化成功"))
        }

        override fun onFailed(response: GYResponse) {
          LogManager.e(TAG, "init failed: code=${response.code}, msg=${response.msg}")
          // A failed init leaves hasInit false, and finishInit clears initInProgress, so the next
          // call starts init again.
          hasInit = false
          finishInit(parseResponse(response, success = false))
        }
      })
      .build()

    GYManager.getInstance().init(config)
  }

  private fun finishInit(result: GetuiOneClickResult) {
    // The queue is copied and cleared under the lock but invoked outside it, so a callback that
    // calls back into this object does not run while holding the monitor.
    val callbacks = synchronized(this) {
      initInProgress = false
      pendingInitCallbacks.toList().also { pendingInitCallbacks.clear() }
    }
    callbacks.forEach { it.invoke(result) }
  }

  private fun preInitIfNeeded(context: Context) {
    if (hasPreInit) {
      return
    }
    // Rechecks the flag under the lock so concurrent first callers call preInit only once.
    synchronized(this) {
      if (hasPreInit) {
        return
      }
      GYManager.getInstance().preInit(context.applicationContext)
      hasPreInit = true
      LogManager.i(TAG, "个验 SDK preInit 完成")
    }
  }

  private fun buildPreloginReadyResult(response: GYResponse? = null): GetuiOneClickResult {
    // On the cached path response is null, the payload is empty, and number stays null.
    val payload = parseJson(response?.msg)
    return GetuiOneClickResult(
      success = true,
      code = response?.code ?: SUCCESS_CODE,
      message = response?.msg ?: "可发起一键登录",
      number = readPayloadString(payload, "number"),
      privacyName = currentPrivacyName(),
      privacyUrl = currentPrivacyUrl()
    )
  }

  private fun currentPrivacyName(): String? {
    return GYManager.getInstance().preLoginResult?.privacyName?.takeIf { it.isNotBlank() }
  }

  private fun currentPrivacyUrl(): String? {
    return GYManager.getInstance().preLoginResult?.privacyUrl?.takeIf { it.isNotBlank() }
  }

  private fun successResult(message: String): GetuiOneClickResult {
    return GetuiOneClickResult(
      success = true,
      code = SUCCESS_CODE,
      message = message,
      privacyName = currentPrivacyName(),
      privacyUrl = currentPrivacyUrl()
    )
  }

  private fun parseResponse(response: GYResponse?, success: Boolean): GetuiOneClickResult {
    // A null response maps to code -1 with a fixed message.
    if (response == null) {
      return GetuiOneClickResult(
        success = success,
        code = -1,
        message = if (success) "个验返回为空" else "个验调用失败",
        privacyName = currentPrivacyName(),
        privacyUrl = currentPrivacyUrl()
      )
    }

    val payload = parseJson(response.msg)
    return GetuiOneClickResult(
      success = success,
      code = response.code,
      message = extractReadableMessage(response.msg, if (success) "成功" else "失败"),
      token = readPayloadString(payload, "token"),
      gyuid = response.gyuid?.takeIf { it.isNotBlank() },
      number = readPayloadString(payload, "number"),
      privacyName = currentPrivacyName(),
      privacyUrl = currentPrivacyUrl()
    )
  }

  // Looks up the key at the top level first, then inside the nested "data" object
  private fun readPayloadString(payload: JSONObject, key: String): String? {
    // For {"data":{"token":"abc"}}, optString returns "" at the top level, so the lookup falls
    // through to data and returns "abc".
    payload.optString(key).takeIf { it.isNotBlank() }?.let { return it }
    val data = payload.optJSONObject("data") ?: return null
    return data.optString(key).takeIf { it.isNotBlank() }
  }

  private fun parseJson(raw: String?): JSONObject {
    if (raw.isNullOrBlank()) {
      return JSONObject()
    }
    // Text that is not valid JSON yields an empty object, so readers see missing keys instead of
    // an exception.
    return try {
      JSONObject(raw)
    } catch (e: Exception) {
      JSONObject()
    }
  }

  private fun extractReadableMessage(raw: String?, fallback: String): String {
    if (raw.isNullOrBlank()) {
      return fallback
    }
    val payload = parseJson(raw)
    // Prefers errorDesc, then result, then the raw text; plain non-JSON text therefore comes back
    // unchanged.
    return payload.optString("errorDesc")
      .ifBlank { payload.optString("result") }
      .ifBlank { raw }
  }
}
