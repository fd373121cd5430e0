// Stand-in for the Getui one-click login SDK's page binding (the SDK is not served): it carries the
// page's number view, login button and click listener to GYManager.eAccountLogin, which fills the
// number in as the SDK does. The page draws its own slogan and agreement views.
package com.g.gysdk

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

class EloginActivityParam {
    interface UIErrorListener {
        fun onError(msg: String)
    }

    internal var numberTextview: TextView? = null
    internal var loginButton: View? = null
    internal var loginOnClickListener: View.OnClickListener? = null

    fun setActivity(activity: Activity) = this

    fun setNumberTextview(view: TextView) = apply { numberTextview = view }

    fun setSloganTextview(view: TextView) = this

    fun setLoginButton(view: View) = apply { loginButton = view }

    fun setPrivacyCheckbox(view: CheckBox) = this

    fun setPrivacyTextview(view: TextView) = this

    fun setUiErrorListener(listener: UIErrorListener) = this

    fun setLoginOnClickListener(listener: View.OnClickListener) = apply { loginOnClickListener = listener }
}
