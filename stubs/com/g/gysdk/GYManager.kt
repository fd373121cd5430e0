// Stand-in for the Getui one-click login SDK (a sign-in service that no registry serves). What it
// stands for is the carrier network this machine lacks: a caller (a test, or the start) sets the
// carrier line, and pre-login and login answer from it, on the main looper as the SDK does.
package com.g.gysdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class GYManager private constructor() {
    /** The SIM's own number and the carrier that vouches for it. */
    data class CarrierLine(val phoneNumber: String, val carrierName: String, val termsUrl: String)

    class PreLoginResult(val privacyName: String, val privacyUrl: String)

    private val mainHandler = Handler(Looper.getMainLooper())
    private var gyuid: String? = null

    /** Setting a line (or none) drops any earlier pre-login. */
    var carrierLine: CarrierLine? = null
        set(value) {
            field = value
            preLoginResult = null
        }

    var preLoginResult: PreLoginResult? = null
        private set

    val isPreLoginResultValid: Boolean
        get() = preLoginResult != null

    fun preInit(context: Context) {
        gyuid = UUID.randomUUID().toString().replace("-", "")
    }

    fun init(config: GyConfig) {
        mainHandler.post { config.callBack?.onSuccess(GYResponse(gyuid, SUCCESS_CODE, null)) }
    }

    fun ePreLogin(timeout: Int, callBack: GyCallBack) {
        val line = carrierLine
        mainHandler.post {
            if (line == null) {
                callBack.onFailed(noCarrierResponse())
            } else {
                preLoginResult = PreLoginResult(line.carrierName, line.termsUrl)
                val msg = JSONObject().put("number", mask(line.phoneNumber)).put("operator", line.carrierName)
                callBack.onSuccess(GYResponse(gyuid, SUCCESS_CODE, msg.toString()))
            }
        }
    }

    /**
     * Binding the page writes the line's masked number into its number view. Login starts from the
     * page's own button; its listener may throw to hold the login back.
     */
    fun eAccountLogin(param: EloginActivityParam, timeout: Int, callBack: GyCallBack) {
        carrierLine?.let { param.numberTextview?.text = mask(it.phoneNumber) }
        param.loginButton?.setOnClickListener { button ->
            try {
                param.loginOnClickListener?.onClick(button)
            } catch (e: RuntimeException) {
                return@setOnClickListener
            }
            val line = carrierLine
            mainHandler.post {
                if (line == null) {
                    callBack.onFailed(noCarrierResponse())
                } else {
                    val msg = JSONObject().put("token", UUID.randomUUID().toString()).put("number", mask(line.phoneNumber))
                    callBack.onSuccess(GYResponse(gyuid, SUCCESS_CODE, msg.toString()))
                }
            }
        }
    }

    private fun noCarrierResponse(): GYResponse =
        GYResponse(gyuid, NO_CARRIER_CODE, JSONObject().put("errorDesc", "未检测到运营商网络，无法一键登录").toString())

    private fun mask(phoneNumber: String): String = phoneNumber.take(3) + "****" + phoneNumber.takeLast(4)

    companion object {
        private const val SUCCESS_CODE = 30000
        private const val NO_CARRIER_CODE = 30001
        private val instance = GYManager()

        @JvmStatic
        fun getInstance(): GYManager = instance
    }
}
