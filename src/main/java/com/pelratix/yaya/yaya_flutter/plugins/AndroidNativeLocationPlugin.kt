/*
 * Serves one Flutter method-channel call, getCurrentLocation, by taking a single position fix from
 * the Android LocationManager and replying with a map of coordinates and reverse-geocoded address
 * fields. A request checks permissions and the manager, then registers a listener on the network
 * provider, or on GPS when network is off. It also posts a timeout and, where allowed, a delayed
 * switch to GPS, all on the main-thread Handler under the request id as token. An AtomicBoolean
 * ensures that only the first of success, failure or timeout replies. Every outcome, failures
 * included, goes back through result.success with an errorCode field, where 0 means success.
 */
package com.pelratix.yaya.yaya_flutter.plugins

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.pelratix.yaya.yaya_flutter.LogManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance holds the application context and channel set in onAttachedToEngine, so both
 * lateinit fields must be set before any call arrives.
 */
class AndroidNativeLocationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "AndroidNativeLocation"
        private const val CHANNEL = "com.pelratix.yaya/location_native"
        /**
         * How long the network provider gets before the request switches to GPS; it is capped at
         * the request's own timeout.
         */
        private const val NETWORK_FALLBACK_DELAY_MS = 4_000L
    }

    private lateinit var applicationContext: Context
    private lateinit var channel: MethodChannel
    /**
     * Timeouts, the GPS fallback and the final success reply all run on this main-looper Handler,
     * as do the listener callbacks, so activeProvider and activeListener are only touched on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        LogManager.i(
            TAG,
            "onAttachedToEngine: " +
                "package=${applicationContext.packageName}, " +
                "brand=${Build.BRAND}, " +
                "model=${Build.MODEL}, " +
                "sdk=${Build.VERSION.SDK_INT}"
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        LogManager.i(TAG, "onDetachedFromEngine")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getCurrentLocation" -> handleGetCurrentLocation(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleGetCurrentLocation(call: MethodCall, result: MethodChannel.Result) {
        val requestId = buildRequestId()
        val fineGranted = isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseGranted = isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // A missing argument gives 15000 ms, and anything smaller is raised to 3000 ms, so a value
        // of 1000 becomes 3000.
        val timeoutMs = (call.argument<Number>("timeoutMs")?.toLong() ?: 15_000L).coerceAtLeast(3_000L)
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        LogManager.i(
            TAG,
            "[$requestId] handleGetCurrentLocation: " +
                "timeoutMs=$timeoutMs, fine=$fineGranted, coarse=$coarseGranted, " +
                "geocoderPresent=${Geocoder.isPresent()}"
        )

        if (!fineGranted && !coarseGranted) {
            // Errors are sent as successful replies carrying errorCode and errorInfo, so the Dart
            // side must check errorCode rather than expect a platform exception.
            result.success(errorResult(-1, "未获取定位权限"))
            return
        }

        if (locationManager == null) {
            result.success(errorResult(-5, "LocationManager 不可用"))
            return
        }

        requestSingleLocation(locationManager, timeoutMs, result, requestId)
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            applicationContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun requestSingleLocation(
        locationManager: LocationManager,
        timeoutMs: Long,
        result: MethodChannel.Result,
        requestId: String
    ) {
        // Shared by the success, failure and timeout paths; compareAndSet lets only the first of
        // them reply, since a MethodChannel.Result may be answered once.
        val completed = AtomicBoolean(false)
        var activeProvider: String? = null
        var activeListener: LocationListener? = null

        // Clearing activeListener makes a second call a no-op, and calling this before each new
        // registration keeps at most one listener active per request.
        fun removeActiveUpdates(reason: String) {
            val listener = activeListener ?: return
            LogManager.i(
                TAG,
                "[$requestId] removeUpdates: reason=$reason, provider=$activeProvider"
            )
            runCatching {
                locationManager.removeUpdates(listener)
            }.onFailure {
                LogManager.e(
                    TAG,
                    "[$requestId] removeUpdates failed: " +
                        "reason=$reason, provider=$activeProvider, message=${it.message}"
                )
            }
            activeListener = null
        }

        fun finishSuccess(location: Location, provider: String) {
            if (!completed.compareAndSet(false, true)) {
                LogManager.w(
                    TAG,
                    "[$requestId] finishSuccess ignored because request already completed"
                )
                return
            }
            // Cancels both the timeout and the GPS fallback, since both were posted with requestId
            // as their token.
            mainHandler.removeCallbacksAndMessages(requestId)
            removeActiveUpdates("success")
            LogManager.i(
                TAG,
                "[$requestId] location success: provider=$provider, " +
                    "lat=${location.latitude}, lng=${location.longitude}, " +
                    "accuracy=${location.accuracy}, time=${location.time}"
            )
            // Reverse geocoding can block on the network, so it runs off the main thread and the
            // reply is posted back to it.
            Thread {
                val payload = successResult(location, requestId)
                mainHandler.post { result.success(payload) }
            }.start()
        }

        fun finishFailure(code: Int, message: String) {
            if (!completed.compareAndSet(false, true)) return
            mainHandler.removeCallbacksAndMessages(requestId)
            removeActiveUpdates("failure")
            LogManager.w(
                TAG,
                "[$requestId] location failure: code=$code, message=$message"
            )
            result.success(errorResult(code, message))
        }

        // Registers a fresh listener for the given provider after dropping the previous one. The
        // first onLocationChanged ends the request and unregisters it.
        fun requestProvider(provider: String, stage: String) {
            removeActiveUpdates("switchProvider:$stage")
            activeProvider = provider

            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    finishSuccess(location, provider)
                }

                override fun onProviderDisabled(disabledProvider: String) {
                    LogManager.w(
                        TAG,
                        "[$requestId] provider disabled during request: " +
                            "provider=$disabledProvider, activeProvider=$activeProvider"
                    )
                }

                override fun onProviderEnabled(enabledProvider: String) {
                    LogManager.i(
                        TAG,
                        "[$requestId] provider enabled during request: provider=$enabledProvider"
                    )
                }

                override fun onStatusChanged(
                    statusProvider: String?,
                    status: Int,
                    extras: Bundle?
                ) {
                    LogManager.i(
                        TAG,
                        "[$requestId] provider status changed: " +
                            "provider=$statusProvider, status=$status"
                    )
                }
            }
            activeListener = listener

            LogManager.i(
                TAG,
                "[$requestId] requestProvider: provider=$provider, stage=$stage"
            )
            runCatching {
                // A min time of 0 and a min distance of 0 ask for the first available fix, and the
                // main looper makes the callbacks arrive on the same thread as the Handler posts.
                locationManager.requestLocationUpdates(
                    provider,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }.onFailure {
                LogManager.e(
                    TAG,
                    "[$requestId] requestProvider failed: " +
                        "provider=$provider, stage=$stage, message=${it.message}"
                )
                // If registering the network provider throws while GPS is on, the request moves to
                // GPS. A GPS failure takes the else branch, so this recursion goes at most one
                // level deep.
                if (provider == LocationManager.NETWORK_PROVIDER &&
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    requestProvider(
                        LocationManager.GPS_PROVIDER,
                        "networkFailureFallback"
                    )
                } else {
                    finishFailure(-5, "系统定位异常: ${it.message ?: it.javaClass.simpleName}")
                }
            }
        }

        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        LogManager.i(
            TAG,
            "[$requestId] provider snapshot: networkEnabled=$networkEnabled, gpsEnabled=$gpsEnabled"
        )

        // This returns before any timeout is posted, so there is nothing to cancel.
        if (!networkEnabled && !gpsEnabled) {
            result.success(errorResult(-4, "系统定位服务未开启"))
            return
        }

        // The timeout is scheduled before any provider is requested, so even a request that never
        // produces a fix still ends with code -3.
        mainHandler.postAtTime(
            { finishFailure(-3, "定位超时") },
            requestId,
            SystemClockCompat.now() + timeoutMs
        )

        if (networkEnabled) {
            requestProvider(LocationManager.NETWORK_PROVIDER, "initial")
            // Before Android S the GPS provider needs fine permission; with coarse only, the
            // request keeps waiting on the network provider.
            if (gpsEnabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
                    isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))) {
                // Switch to GPS if the network provider has not delivered a fix in time
                mainHandler.postAtTime(
                    {
                        // If a registration failure already moved the request to GPS,
                        // activeProvider is no longer network and this does nothing. After
                        // completion it also does nothing.
                        if (!completed.get() && activeProvider == LocationManager.NETWORK_PROVIDER) {
                            LogManager.w(
                                TAG,
                                "[$requestId] network provider no result in ${NETWORK_FALLBACK_DELAY_MS}ms, fallback to gps"
                            )
                            requestProvider(LocationManager.GPS_PROVIDER, "networkTimeoutFallback")
                        }
                    },
                    requestId,
                    SystemClockCompat.now() + NETWORK_FALLBACK_DELAY_MS.coerceAtMost(timeoutMs)
                )
            }
        } else {
            requestProvider(LocationManager.GPS_PROVIDER, "initial")
        }
    }

    /**
     * Runs on the background thread started by finishSuccess. If geocoding yields nothing, the
     * coordinates are still returned with errorCode 0 and every address field is null.
     */
    private fun successResult(location: Location, requestId: String): Map<String, Any?> {
        val address = reverseGeocode(location.latitude, location.longitude, requestId)
        val result = mapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "address" to address?.getAddressLine(0),
            "city" to resolveCity(address),
            "district" to address?.subLocality,
            "province" to address?.adminArea,
            "street" to address?.thoroughfare,
            "description" to address?.featureName,
            "errorCode" to 0,
            "errorInfo" to null
        )
        LogManager.i(
            TAG,
            "[$requestId] successResult payload: " +
                "city=${result["city"]}, district=${result["district"]}, " +
                "address=${result["address"]}"
        )
        return result
    }

    /**
     * Every key from successResult is present but null, so callers can read the same fields
     * whatever the outcome.
     */
    private fun errorResult(code: Int, message: String): Map<String, Any?> {
        val result = mapOf(
            "latitude" to null,
            "longitude" to null,
            "address" to null,
            "city" to null,
            "district" to null,
            "province" to null,
            "street" to null,
            "description" to null,
            "errorCode" to code,
            "errorInfo" to message
        )
        LogManager.w(
            TAG,
            "errorResult payload: code=$code, message=$message"
        )
        return result
    }

    @SuppressLint("NewApi")
    private fun reverseGeocode(
        latitude: Double,
        longitude: Double,
        requestId: String
    ): Address? {
        // Without a geocoder backend the reply carries coordinates only.
        if (!Geocoder.isPresent()) {
            LogManager.w(
                TAG,
                "[$requestId] reverseGeocode skipped: Geocoder.isPresent=false"
            )
            return null
        }

        return try {
            // Asks for names in simplified Chinese, and at most one result is requested and kept.
            val geocoder = Geocoder(applicationContext, Locale.SIMPLIFIED_CHINESE)
            val address = geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
            if (address == null) {
                LogManager.w(
                    TAG,
                    "[$requestId] reverseGeocode result is null"
                )
            } else {
                LogManager.i(
                    TAG,
                    "[$requestId] reverseGeocode success: " +
                        "line0=${address.getAddressLine(0)}, " +
                        "locality=${address.locality}, " +
                        "subLocality=${address.subLocality}"
                )
            }
            address
        } catch (e: IOException) {
            LogManager.e(
                TAG,
                "[$requestId] reverseGeocode IOException: " +
                    "message=${e.message}, stack=${Log.getStackTraceString(e)}"
            )
            null
        } catch (e: IllegalArgumentException) {
            LogManager.e(
                TAG,
                "[$requestId] reverseGeocode IllegalArgumentException: " +
                    "message=${e.message}, stack=${Log.getStackTraceString(e)}"
            )
            null
        }
    }

    /**
     * Falls back from locality to subAdminArea to adminArea. For example, an address with only
     * adminArea set yields adminArea as the city, and a null address yields null.
     */
    private fun resolveCity(address: Address?): String? {
        return address?.locality ?: address?.subAdminArea ?: address?.adminArea
    }

    private fun buildRequestId(): String {
        // Combines wall-clock milliseconds with the calling thread's id. The result serves both as
        // a log prefix and as the Handler token that ties a request's scheduled callbacks
        // together.
        return "${System.currentTimeMillis()}-${Thread.currentThread().id}"
    }
}
