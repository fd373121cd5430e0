// Stand-in for the Getui one-click login SDK's callback and response types (the SDK is not served).
package com.g.gysdk

interface GyCallBack {
    fun onSuccess(response: GYResponse)

    fun onFailed(response: GYResponse)
}

class GYResponse(val gyuid: String?, val code: Int, val msg: String?)
