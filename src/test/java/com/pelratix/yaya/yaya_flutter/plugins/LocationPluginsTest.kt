/*
 * Tests the two location channels against Robolectric's LocationManager and a shadowed Geocoder
 * that always returns one address. Each test grants permission and turns providers on, calls
 * getCurrentLocation, then feeds fixes or moves the main looper's clock to reach timeouts. Replies
 * are checked for the fix plus its geocoded address fields, or for an errorCode. The lookup has to
 * happen off the main thread, so assertAddressedFix polls for the reply.
 */
package com.pelratix.yaya.yaya_flutter.plugins

import android.Manifest
import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.pelratix.yaya.yaya_flutter.AppTest
import com.pelratix.yaya.yaya_flutter.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

@Config(shadows = [LocationPluginsTest.AddressGeocoder::class])
class LocationPluginsTest : AppTest() {
    /** Every Geocoder that the plugins make answers with this one address. */
    @Implements(Geocoder::class)
    class AddressGeocoder {
        companion object {
            /** The thread of the last lookup, which can block on the network: never the main one. */
            var thread: Thread? = null

            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
            // Recorded so that assertAddressedFix can check the lookup ran off the main thread.
            thread = Thread.currentThread()
            return listOf(Address(Locale.SIMPLIFIED_CHINESE).apply {
                setAddressLine(0, "浙江省杭州市西湖区文三路90号")
                adminArea = "浙江省"
                locality = "杭州市"
                subLocality = "西湖区"
                thoroughfare = "文三路"
            })
        }
    }

    /**
     * Both channels take the same method name. Only hms is seen asking for the location settings
     * screen when every provider is off.
     */
    private val native = "com.pelratix.yaya/location_native"
    private val hms = "com.pelratix.yaya/location"
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val dart by lazy { main.flutterEngine!!.binaryMessenger }
    private val locationManager by lazy { app.getSystemService(LocationManager::class.java) }

    private fun providersOn(network: Boolean, gps: Boolean) {
        // Grants fine location on every call. Tests that check the no-permission case call locate
        // before this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
    }

    /**
     * The reply is a live object: it stays unanswered until a fix, a timeout or an error arrives.
     */
    private fun locate(channel: String, timeoutMs: Int = 10_000) =
        dart.invokeFromDart(channel, "getCurrentLocation", mapOf("timeoutMs" to timeoutMs))

    private fun fix(provider: String, latitude: Double) {
        // simulateLocation hands the fix to listeners on that provider, and idle then runs
        // whatever they post.
        shadowOf(locationManager).simulateLocation(provider, Location(provider).apply {
            this.latitude = latitude
            longitude = 120.1
        })
        idle()
    }

    /**
     * Moves the main looper's clock forward and runs delayed tasks that fall due, such as the
     * timeouts.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun errorCode(reply: BinaryMessenger.Reply) = (reply.value as Map<*, *>)["errorCode"]

    private fun assertAddressedFix(reply: BinaryMessenger.Reply, latitude: Double) {
        // Poll for up to 5 seconds, draining the main looper each time, so a reply posted back
        // from the lookup thread gets delivered.
        val deadline = System.currentTimeMillis() + 5_000
        while (!reply.replied && System.currentTimeMillis() < deadline) { Thread.sleep(10); idle() }
        assertNotEquals(Looper.getMainLooper().thread, AddressGeocoder.thread)
        // description and errorInfo are left out of the comparison. Every other key, including
        // errorCode 0, must match exactly.
        assertEquals(
            mapOf(
                "latitude" to latitude, "longitude" to 120.1, "address" to "浙江省杭州市西湖区文三路90号",
                "city" to "杭州市", "district" to "西湖区", "province" to "浙江省", "street" to "文三路", "errorCode" to 0,
            ),
            (reply.value as Map<*, *>).filterKeys { it != "description" && it != "errorInfo" },
        )
    }

    @Test
    fun systemProvidersAnswerWithTheGeocodedFix() {
        providersOn(network = true, gps = false)
        val reply = locate(native)
        // Only a listener is in place, so nothing replies before the first fix.
        assertFalse(reply.replied)
        fix(LocationManager.NETWORK_PROVIDER, 30.2)
        assertAddressedFix(reply, 30.2)
    }

    @Test
    fun systemProvidersSwitchToGpsWhenTheNetworkIsSilentFor4Seconds() {
        // Network and GPS are both on. A GPS fix at 3,900 ms is not taken. Once 4,000 ms pass with
        // no network fix, the plugin turns to GPS, so the fix at 4,000 ms answers.
        providersOn(network = true, gps = true)
        val reply = locate(native)
        later(3_900)
        fix(LocationManager.GPS_PROVIDER, 31.0)
        assertFalse(reply.replied)
        later(100)
        fix(LocationManager.GPS_PROVIDER, 31.5)
        assertAddressedFix(reply, 31.5)
    }

    @Test
    fun systemProvidersReportNoPermissionNoProviderAndTimeout() {
        // Order matters here. Before providersOn nothing is granted, so the answer is -1. With
        // permission but both providers off, -4 comes back at once.
        assertEquals(-1, errorCode(locate(native)))
        providersOn(network = false, gps = false)
        assertEquals(-4, errorCode(locate(native)))

        providersOn(network = true, gps = false)
        // The timeout is 3,000 ms. The reply is still open at 2,900 ms and gets -3 once the last
        // 100 ms pass.
        val reply = locate(native, timeoutMs = 3_000)
        later(2_900)
        assertFalse(reply.replied)
        later(100)
        assertEquals(-3, errorCode(reply))
    }

    @Test
    fun hmsAnswersWithTheGeocodedFix() {
        providersOn(network = true, gps = false)
        val reply = locate(hms)
        fix(LocationManager.NETWORK_PROVIDER, 30.4)
        assertAddressedFix(reply, 30.4)
    }

    @Test
    fun hmsReportsNoPermissionTimeoutAndUnknownMethods() {
        // hms answers -1 without permission. With both providers on but no fix, it times out with
        // -3 at exactly the 3,000 ms given. getLastLocation is not implemented on it.
        assertEquals(-1, errorCode(locate(hms)))
        providersOn(network = true, gps = true)
        val reply = locate(hms, timeoutMs = 3_000)
        later(3_000)
        assertEquals(-3, errorCode(reply))
        assertTrue(dart.invokeFromDart(hms, "getLastLocation").notImplemented)
    }

    @Test
    fun hmsOpensLocationSettingsWhenEveryProviderIsOffThenRetriesOrGivesItsStatus() {
        // With every provider off, hms starts the location settings screen for a result with
        // request code 9027 and waits. RESULT_OK after a provider is turned on makes it try again
        // and answer from the next fix. RESULT_CANCELED answers errorCode 6.
        providersOn(network = false, gps = false)
        val accepted = locate(hms)
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(9027, settings.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        providersOn(network = true, gps = false)
        // receiveResult routes the settings result through MainActivity to the waiting plugin.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null)
        fix(LocationManager.NETWORK_PROVIDER, 30.6)
        assertAddressedFix(accepted, 30.6)

        providersOn(network = false, gps = false)
        val canceled = locate(hms)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(6, errorCode(canceled))
    }
}
