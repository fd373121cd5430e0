/*
 * Checks how the app channel is kept in the FlutterMMKV preferences under app_channel. Start-up
 * writes the first value, a blank channel changes nothing, and any other channel is saved trimmed.
 */
package com.pelratix.yaya.yaya_flutter

import org.junit.Assert.assertEquals
import org.junit.Test

class AppChannelInitializerTest : AppTest() {
    private fun storedChannel() = app.getSharedPreferences("FlutterMMKV", 0).getString("app_channel", null)

    @Test
    fun applicationStartRecordsTheChannel() {
        assertEquals("huawei", storedChannel())
    }

    @Test
    fun blankChannelWritesNothingAndOthersAreTrimmed() {
        AppChannelInitializer.initialize(app, " \t ")
        assertEquals("huawei", storedChannel())
        AppChannelInitializer.initialize(app, "  oppo \n")
        assertEquals("oppo", storedChannel())
    }
}
