/*
 * Gates app entry on privacy consent. When the stored flag is set, onCreate forwards straight to
 * MainActivity; otherwise it draws a Compose consent screen. Taps on the two marked spans of the
 * agreement sentence open PrivacyAgreementWebActivity with a title and address from
 * PrivacyAgreementLinks. Agreeing writes the flag through PrivacyConsentStore, then starts
 * MainActivity and finishes, so the next launch skips the screen; declining only finishes.
 */
package com.pelratix.yaya.yaya_flutter.privacy

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelratix.yaya.yaya_flutter.MainActivity

/**
 * 启动页：首次启动先征得隐私同意，同意后进入 MainActivity。
 */
class PrivacyLaunchActivity : ComponentActivity() {

    /**
     * The flag is checked on every creation, including recreation, and savedInstanceState is not
     * used, so the result depends only on the stored flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Consent already given: go straight on without showing anything.
        if (PrivacyConsentStore.hasAccepted(this)) {
            openMainAndFinish()
            // Returning keeps setContent from building a screen for an activity that is already
            // finishing.
            return
        }

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.White,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .padding(horizontal = 24.dp, vertical = 32.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        Text(
                            text = "用户协议与隐私政策",
                            color = Color(0xFF333333),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.W600,
                        )
                        // Each callback passes its own title and address, so the two spans open
                        // different pages in the same viewer.
                        PrivacyAgreementText(
                            color = Color(0xFFB27B00),
                            onUserClick = {
                                openAgreement(
                                    PrivacyAgreementLinks.USER_AGREEMENT_TITLE,
                                    PrivacyAgreementLinks.userAgreementUrl,
                                )
                            },
                            onPrivacyClick = {
                                openAgreement(
                                    PrivacyAgreementLinks.PRIVACY_POLICY_TITLE,
                                    PrivacyAgreementLinks.privacyPolicyUrl,
                                )
                            },
                        )
                        // Both buttons use weight 1f, so they split the row width equally after
                        // the 12dp gap.
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // 不同意：直接关闭，不保存任何状态。
                            OutlinedButton(
                                onClick = { finish() },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF666666)),
                                content = ConsentButtonLabels.disagreeButtonContent,
                            )
                            // The flag is written before leaving. If the store is unavailable, the
                            // write is skipped without error and the consent screen appears again
                            // next launch.
                            Button(
                                onClick = {
                                    PrivacyConsentStore.markAccepted(this@PrivacyLaunchActivity)
                                    openMainAndFinish()
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFFFDE00),
                                    contentColor = Color(0xFF181818),
                                ),
                                content = ConsentButtonLabels.agreeButtonContent,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * This activity is not finished here, so it stays under the viewer and back returns to the
     * consent screen.
     */
    private fun openAgreement(title: String, url: String) {
        startActivity(PrivacyAgreementWebActivity.newIntent(this, title, url))
    }

    /**
     * Finishing after the start removes this screen from the back stack, so back from MainActivity
     * does not return to it.
     */
    private fun openMainAndFinish() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}

/**
 * Builds the consent sentence with two bold, coloured titles, each wrapped in a string annotation,
 * and maps a tapped character offset to the matching callback.
 */
@Composable
private fun PrivacyAgreementText(
    color: Color,
    onUserClick: () -> Unit,
    onPrivacyClick: () -> Unit
) {
    val annotatedText = buildAnnotatedString {
        append("我已阅读并同意 ")
        // The annotation spans from this push to the next pop, so it covers only the bracketed
        // title and not the text around it.
        pushStringAnnotation(tag = "user", annotation = "user")
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
            append("《用户服务协议》")
        }
        pop()
        append(" 与 ")
        pushStringAnnotation(tag = "privacy", annotation = "privacy")
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
            append("《隐私政策》")
        }
        pop()
        // This trailing clause carries no annotation, so taps on it match neither tag and do
        // nothing.
        append("，并授权暖豆在你使用服务过程中依法处理相关信息。")
    }

    // The prefix takes offsets 0–7 and the user title 8–15, then " 与 " takes 16–18 and the privacy
    // title 19–24. A tap at offset 10 finds the "user" annotation, and a tap at offset 3 finds
    // none.
    ClickableText(
        text = annotatedText,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(color = Color(0xFF606060), fontSize = 14.sp, lineHeight = 22.sp),
        onClick = { offset ->
            // Dispatch by the annotation tag under the tapped character.
            annotatedText.getStringAnnotations(tag = "user", start = offset, end = offset)
                .firstOrNull()
                ?.let {
                    onUserClick()
                    // Leaving the lambda here skips the privacy lookup, so one tap fires at most
                    // one callback.
                    return@ClickableText
                }
            annotatedText.getStringAnnotations(tag = "privacy", start = offset, end = offset)
                .firstOrNull()
                ?.let { onPrivacyClick() }
        }
    )
}
