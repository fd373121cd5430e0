/*
 * Base class for the Robolectric tests. It gives them the application, lets them drain the main
 * looper, and clears one static flag after each test.
 */
package com.pelratix.yaya.yaya_flutter

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Base of the tests: each test is a fresh app start, as a new Android process would be. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs every task already queued on the main looper, such as posted callbacks and channel
     * replies.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Robolectric keeps statics between tests; MMKV is initialised again at the next start. */
    @After
    fun forgetProcessState() {
        // Passing null to setBoolean works only while initialized stays a static field. Renaming
        // it makes getDeclaredField throw after every test.
        MMKVConsentStore::class.java.getDeclaredField("initialized")
            .apply { isAccessible = true }
            .setBoolean(null, false)
    }
}

