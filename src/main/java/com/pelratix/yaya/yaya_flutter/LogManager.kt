/*
 * Passes each tag and message unchanged to android.util.Log, one method per log level, with no
 * filtering or formatting of its own.
 */
package com.pelratix.yaya.yaya_flutter

import android.util.Log

/**
 * 统一日志出口，写入 android.util.Log。
 */
object LogManager {
  fun d(tag: String, message: String) {
    Log.d(tag, message)
  }

  fun i(tag: String, message: String) {
    Log.i(tag, message)
  }

  fun w(tag: String, message: String) {
    Log.w(tag, message)
  }

  fun e(tag: String, message: String) {
    Log.e(tag, message)
  }
}
