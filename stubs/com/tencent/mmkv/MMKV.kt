// Stand-in for MMKV (com.tencent:mmkv is served, but its native library does not load on the JVM):
// each store id keeps its values in the SharedPreferences file of that name.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {
    fun encode(key: String, value: String?): Boolean {
        preferences.edit().putString(key, value).apply()
        return true
    }

    fun encode(key: String, value: Boolean): Boolean {
        preferences.edit().putBoolean(key, value).apply()
        return true
    }

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context) {
            appContext = context.applicationContext
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV? {
            val context = checkNotNull(appContext) { "MMKV.initialize has not been called" }
            // The mode is ignored here, so each id is one private SharedPreferences file and not a
            // store shared across processes as in MMKV's multi-process mode.
            return MMKV(context.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
        }
    }
}
