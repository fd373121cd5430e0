/*
 * Carries a success flag, code and message, plus optional token, number, privacy and agreement
 * details, and flattens them into a map keyed by property name.
 */
package com.pelratix.yaya.yaya_flutter.getui

data class GetuiOneClickResult(
    val success: Boolean,
    val code: Int,
    val message: String,
    val action: String? = null,
    val token: String? = null,
    val gyuid: String? = null,
    val number: String? = null,
    val privacyName: String? = null,
    val privacyUrl: String? = null,
    val agreementAccepted: Boolean? = null
) {
    /**
     * Every key is always present, and unset optional fields appear with null values instead of
     * being left out.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "success" to success,
            "code" to code,
            "message" to message,
            "action" to action,
            "token" to token,
            "gyuid" to gyuid,
            "number" to number,
            "privacyName" to privacyName,
            "privacyUrl" to privacyUrl,
            "agreementAccepted" to agreementAccepted
        )
    }
}
