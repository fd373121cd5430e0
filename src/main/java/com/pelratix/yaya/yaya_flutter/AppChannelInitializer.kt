/*
 * Stores a trimmed channel string in the shared multi-process MMKV store under one key, skipping
 * blank input and logging rather than throwing on any failure.
 */
package com.pelratix.yaya.yaya_flutter

import android.content.Context
import android.util.Log

object AppChannelInitializer {
  private const val TAG = "AppChannelInitializer"
  private const val APP_CHANNEL_KEY = "app_channel"

  /**
   * 在 Application.onCreate 内调用，把当前渠道值写入共享 MMKV。
   * 不缓存、不重试、不抛异常。
   */
  fun initialize(context: Context, appChannel: String) {
    // Trimming first means " huawei " is stored as "huawei", and whitespace-only input counts as
    // empty.
    val trimmed = appChannel.trim()
    if (trimmed.isEmpty()) {
      Log.w(TAG, "渠道值为空，跳过写入 MMKV")
      return
    }

    try {
      val mmkv = MMKVConsentStore.mmkv(context)
      if (mmkv == null) {
        Log.w(TAG, "获取 MMKV 实例失败，未写入渠道")
        return
      }

      mmkv.encode(APP_CHANNEL_KEY, trimmed)
      Log.i(TAG, "已写入 $APP_CHANNEL_KEY=$trimmed 到共享 MMKV")
    } catch (throwable: Throwable) {
      Log.e(TAG, "写入渠道到共享 MMKV 失败", throwable)
    }
  }
}
