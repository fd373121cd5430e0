/*
 * Writes the fixed channel value "huawei" into shared MMKV at process start, before any activity
 * runs.
 */
package com.pelratix.yaya.yaya_flutter

import android.app.Application

/**
 * Application 入口：在应用最早启动阶段写入渠道号。
 */
class YayaApplication : Application() {
  override fun onCreate() {
    super.onCreate()

    AppChannelInitializer.initialize(this, "huawei")
  }
}
