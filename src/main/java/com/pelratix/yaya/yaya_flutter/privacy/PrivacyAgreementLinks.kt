/*
 * Supplies the title and page address of the user agreement and privacy policy opened from the
 * consent screen.
 */
package com.pelratix.yaya.yaya_flutter.privacy

object PrivacyAgreementLinks {
    private const val BASE_URL = "https://docs.agreement-host.example"

    const val USER_AGREEMENT_TITLE = "用户服务协议"
    const val PRIVACY_POLICY_TITLE = "隐私政策"
    val userAgreementUrl = "$BASE_URL/user-agreement.html"
    val privacyPolicyUrl = "$BASE_URL/privacy-policy.html"
}
