// Stand-in for the Getui one-click login SDK's configuration (the SDK is not served).
package com.g.gysdk

import android.content.Context

class GyConfig private constructor(val callBack: GyCallBack?) {
    class Builder internal constructor(context: Context) {
        private var callBack: GyCallBack? = null

        /**
         * These three setters drop their flags here, while the real builder applies them to the
         * config.
         */
        fun preLoginUseCache(useCache: Boolean) = this

        fun debug(debug: Boolean) = this

        fun eLoginDebug(debug: Boolean) = this

        fun callBack(callBack: GyCallBack) = apply { this.callBack = callBack }

        fun build() = GyConfig(callBack)
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = Builder(context)
    }
}
