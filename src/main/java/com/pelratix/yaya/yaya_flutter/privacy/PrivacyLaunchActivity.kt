package com.pelratix.yaya.yaya_flutter.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

@Composable
private fun PrivacyAgreementText(
    color: Color,
    onUserClick: () -> Unit,
    onPrivacyClick: () -> Unit
) {
    val annotatedText = buildAnnotatedString {
        append("我已阅读并同意 ")
        // This tag must match the tag queried in onClick, or taps on this span do nothing.
        pushStringAnnotation(tag = "user", annotation = "user")
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
            append("《用户服务协议》")
        }
        // Closes the annotation so the joining text after the title cannot be tapped.
        pop()
        append(" 与 ")
        pushStringAnnotation(tag = "privacy", annotation = "privacy")
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
            append("《隐私政策》")
        }
        pop()
        append("，并授权暖豆在你使用服务过程中依法处理相关信息。")
    }

    // Offset is the index of the tapped character. A tap outside both titles triggers nothing.
    ClickableText(
        text = annotatedText,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(color = Color(0xFF606060), fontSize = 14.sp, lineHeight = 22.sp),
        onClick = { offset ->
            // Dispatch by the annotation tag under the tapped character.
            annotatedText.getStringAnnotations(tag = "user", start = offset, end = offset)
                .firstOrNull()
                ?.let {
                    // Returning here means one tap fires at most one callback.
                    onUserClick()
                    return@ClickableText
                }
            annotatedText.getStringAnnotations(tag = "privacy", start = offset, end = offset)
                .firstOrNull()
                ?.let { onPrivacyClick() }
        }
    )
}
