/*
 * Makes a span of agreement text open its URL in an external viewer through the login activity,
 * drawn in a fixed yellow with no underline.
 */
package com.pelratix.yaya.yaya_flutter.getui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class AgreementClickableSpan(
    private val url: String,
    private val activity: GetuiOneClickLoginActivity
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // A blank URL makes the click do nothing.
        if (url.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.parseColor("#FFDE00")
        ds.isUnderlineText = false
    }
}
