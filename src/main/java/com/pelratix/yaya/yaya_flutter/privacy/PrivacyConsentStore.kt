/*
 * Keeps one consent flag in the key-value store returned by MMKVConsentStore.mmkv, read at launch
 * and set on agreement.
 */
package com.pelratix.yaya.yaya_flutter.privacy

import android.content.Context
import com.pelratix.yaya.yaya_flutter.MMKVConsentStore

object PrivacyConsentStore {
    private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"

    /**
     * Both a null store and an unset key give false, so the consent screen shows again.
     */
    fun hasAccepted(context: Context): Boolean =
        MMKVConsentStore.mmkv(context)?.decodeBool(KEY_PRIVACY_ACCEPTED, false) == true

    fun markAccepted(context: Context) {
        MMKVConsentStore.mmkv(context)?.encode(KEY_PRIVACY_ACCEPTED, true)
    }
}
