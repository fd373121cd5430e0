package com.pelratix.yaya.yaya_flutter.plugins

internal object SystemClockCompat {
    /**
     * Wall-clock milliseconds, which jump if the system time is changed.
     */
    fun now(): Long = System.currentTimeMillis()
}
