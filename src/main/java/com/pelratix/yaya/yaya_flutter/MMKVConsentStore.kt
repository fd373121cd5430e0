/*
 * Hands out one multi-process MMKV instance with a fixed ID, initializing MMKV once per process on
 * first use.
 */
package com.pelratix.yaya.yaya_flutter

import android.content.Context
import com.tencent.mmkv.MMKV

object MMKVConsentStore {
  private const val MMKV_ID = "FlutterMMKV"

  @Volatile
  private var initialized = false

  private fun ensureInit(context: Context) {
    if (initialized) return
    synchronized(this) {
      // Re-checked under the lock so racing threads initialize only once.
      if (initialized) return
      MMKV.initialize(context.applicationContext)
      initialized = true
    }
  }

  fun mmkv(context: Context): MMKV? {
    ensureInit(context)
    return MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE)
  }
}
