package com.pelratix.yaya.yaya_flutter.plugins

import android.os.SystemClock

internal object SystemClockCompat {
    /**
     * Milliseconds since boot, not counting deep sleep: the clock Handler.postAtTime uses.
     */
    fun now(): Long = SystemClock.uptimeMillis()
}
