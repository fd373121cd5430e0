/*
 * Answers a Flutter method-channel call for the device's current location through the Huawei fused
 * location client. The reply is a flat map holding either coordinates plus a reverse-geocoded
 * address, or an error code and message. A call goes from onMethodCall through a permission check
 * into requestSingleLocation, which starts one high-accuracy update and races it against a
 * main-thread timeout. An AtomicBoolean lets only the first of location result, timeout or failure
 * reply. When HMS reports a resolvable failure, a resolution screen is opened on the attached
 * activity and the call waits in pendingResolutionRequest until onActivityResult retries it or
 * answers it with an error.
 */
package com.pelratix.yaya.yaya_flutter.plugins

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.pelratix.yaya.yaya_flutter.LogManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Results go back to Dart as maps through result.success rather than as channel errors; only an
 * unknown method name gets notImplemented.
 */
class HuaweiLocationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private var activityBinding: ActivityPluginBinding? = null
    private var activity: Activity? = null
    /**
     * Holds the one call waiting on an HMS resolution screen. It is set in tryStartResolution and
     * cleared in onActivityResult or when the launch throws. While it is non-null, a second
     * resolvable failure is answered with an error instead of opening another screen.
     */
    private var pendingResolutionRequest: PendingResolutionRequest? = null
    /**
     * Posts the timeout and the final geocoded reply onto the main looper, the thread on which
     * Flutter expects MethodChannel.Result to be answered.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keeps what a retry needs after the resolution screen closes: the original result and
     * timeout, plus the id and status code used in the error reply if the user cancels.
     */
    private data class PendingResolutionRequest(
        val result: MethodChannel.Result,
        val timeoutMs: Long,
        val requestId: String,
        val apiStatusCode: Int
    )

    /**
     * The application context is stored here because handleGetCurrentLocation, isPackageInstalled
     * and reverseGeocode all read the lateinit field; calling them before attachment would throw.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        LogManager.i(
            TAG,
            "onAttachedToEngine: package=${applicationContext.packageName}, brand=${Build.BRAND}, model=${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}"
        )
    }

    /**
     * Only the handler is cleared; the channel and context fields keep their values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        LogManager.i(TAG, "onDetachedFromEngine")
    }

    /**
     * Registering as a result listener is what routes the resolution screen's outcome back to
     * onActivityResult; the activity is also preferred as the context for new location clients.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
        LogManager.i(TAG, "onAttachedToActivity: ${binding.activity.javaClass.name}")
    }

    /**
     * The pending resolution request is not cleared on detach, so after the reattach the new
     * binding's listener can still complete it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        detachActivity()
    }

    /**
     * Reuses the normal attach path, so the listener is registered again on the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        detachActivity()
    }

    /**
     * Other request codes return false so that other listeners can handle them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != HMS_RESOLUTION_REQUEST_CODE) {
            return false
        }

        val pending = pendingResolutionRequest
        // Clearing the field before branching means a second delivery of this request code finds
        // nothing and cannot answer the same result twice.
        pendingResolutionRequest = null
        val requestId = pending?.requestId ?: "unknown"
        LogManager.i(
            TAG,
            "[$requestId] onActivityResult: requestCode=$requestCode, resultCode=$resultCode, hasData=${data != null}"
        )
        if (pending == null) {
            LogManager.w(TAG, "onActivityResult ignored: no pending resolution request")
            // True is returned even with nothing pending because the request code belongs to this
            // plugin.
            return true
        }

        if (resultCode == Activity.RESULT_OK) {
            LogManager.i(TAG, "[${pending.requestId}] HMS resolution accepted, retry location request")
            // The retry gets a new client, a fresh timeout and a fresh completed flag, with
            // "-retry" appended to the id. Since pending is already null, a second resolvable
            // failure may open the screen again.
            requestSingleLocation(
                fusedClient = createFusedLocationClient(),
                timeoutMs = pending.timeoutMs,
                result = pending.result,
                requestId = "${pending.requestId}-retry"
            )
        } else {
            LogManager.w(
                TAG,
                "[${pending.requestId}] HMS resolution canceled or failed, resultCode=$resultCode"
            )
            // The HMS status code saved at launch becomes the errorCode, so Dart can tell a
            // declined resolution apart from the negative local codes.
            pending.result.success(
                errorResult(
                    pending.apiStatusCode,
                    "用户取消HMS Core升级或组件修复，resultCode=$resultCode"
                )
            )
        }
        return true
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != METHOD_GET_CURRENT_LOCATION) {
            result.notImplemented()
            return
        }
        handleGetCurrentLocation(call, result)
    }

    private fun handleGetCurrentLocation(call: MethodCall, result: MethodChannel.Result) {
        val requestId = buildRequestId()
        val fine = isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // A missing argument gives 15000 ms; values below 3000 are raised to it, so passing 1000
        // yields 3000. Fractional numbers are truncated by toLong.
        val timeoutMs = (call.argument<Number>("timeoutMs")?.toLong() ?: 15_000L).coerceAtLeast(3000L)
        LogManager.i(
            TAG,
            "[$requestId] handleGetCurrentLocation: timeoutMs=$timeoutMs, package=${applicationContext.packageName}, brand=${Build.BRAND}, model=${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}, thread=${Thread.currentThread().name}"
        )
        // The package and geocoder checks only feed this log line and do not affect the outcome.
        LogManager.i(
            TAG,
            "[$requestId] permission snapshot: fine=$fine, coarse=$coarse, geocoderPresent=${Geocoder.isPresent()}, hasHuaweiHwid=${isPackageInstalled("com.huawei.hwid")}, hasHuaweiHms=${isPackageInstalled("com.huawei.hms")}"
        )
        // Either permission is enough to continue; only when both are denied is error -1 returned.
        if (!fine && !coarse) {
            LogManager.w(TAG, "[$requestId] missing location permission, return error -1")
            result.success(errorResult(-1, "未获取定位权限"))
            return
        }

        val fusedLocationProviderClient = createFusedLocationClient()
        LogManager.i(TAG, "[$requestId] fused location client created: ${fusedLocationProviderClient.javaClass.name}")
        requestSingleLocation(fusedLocationProviderClient, timeoutMs, result, requestId)
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Starts a single location update and replies through result exactly once: -3 on timeout, -2
     * on an empty fix, -5 on a non-resolvable failure, a success map otherwise, or a handoff to
     * tryStartResolution.
     */
    private fun requestSingleLocation(
        fusedClient: FusedLocationProviderClient,
        timeoutMs: Long,
        result: MethodChannel.Result,
        requestId: String
    ) {
        // Ensures only one of timeout, location result or failure answers the call.
        val completed = AtomicBoolean(false)
        // Declared lateinit because timeoutRunnable refers to the callback before the object is
        // built; it is assigned before the runnable is posted at the postDelayed call.
        lateinit var callback: LocationCallback
        val timeoutRunnable = Runnable {
            if (!completed.compareAndSet(false, true)) return@Runnable
            LogManager.w(TAG, "[$requestId] timeout reached after ${timeoutMs}ms")
            // No fix arrived, so the update request may still be live and is removed before
            // replying.
            removeLocationUpdatesSafely(fusedClient, callback, "timeout", requestId)
            result.success(errorResult(-3, "定位超时"))
        }

        callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                LogManager.i(
                    TAG,
                    "[$requestId] onLocationResult: locations=${locationResult.locations?.size ?: 0}"
                )
                if (!completed.compareAndSet(false, true)) {
                    LogManager.w(TAG, "[$requestId] onLocationResult ignored because request already completed")
                    return
                }
                // Cancelling the timer after winning the flag keeps the timeout runnable from
                // logging a spurious timeout later.
                mainHandler.removeCallbacks(timeoutRunnable)
                LogManager.i(TAG, "[$requestId] onLocationResult completed with numUpdates=1, skip manual removeLocationUpdates")
                // A null lastLocation still counts as completion, so the timeout will not fire
                // afterwards.
                val location = locationResult.lastLocation ?: run {
                    LogManager.w(TAG, "[$requestId] lastLocation is null")
                    result.success(errorResult(-2, "定位结果为空"))
                    return
                }
                LogManager.i(
                    TAG,
                    "[$requestId] lastLocation: lat=${location.latitude}, lng=${location.longitude}, accuracy=${location.accuracy}, provider=${location.provider}, time=${location.time}, elapsedNanos=${location.elapsedRealtimeNanos}, bearing=${location.bearing}, speed=${location.speed}"
                )
                // Reverse geocoding can block on the network, so it runs off the main thread and
                // the reply is posted back to it.
                Thread {
                    val payload = successResult(location, requestId)
                    mainHandler.post { result.success(payload) }
                }.start()
            }
        }

        // numUpdates = 1 makes HMS end the request after the first fix, which is why the success
        // path does not call removeLocationUpdates.
        val locationRequest = LocationRequest().apply {
            interval = 1000
            fastestInterval = 500
            numUpdates = 1
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            needAddress = true
        }
        LogManager.i(
            TAG,
            "[$requestId] requestLocationUpdates: priority=${locationRequest.priority}, interval=${locationRequest.interval}, fastestInterval=${locationRequest.fastestInterval}, numUpdates=${locationRequest.numUpdates}, needAddress=${locationRequest.needAddress}"
        )
        // The timer is posted before the request starts, so a task that never reports success or
        // failure still ends in a -3 reply.
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)
        // Passing the main looper delivers onLocationResult on the same thread that runs
        // timeoutRunnable.
        fusedClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
            .addOnSuccessListener {
                LogManager.i(TAG, "[$requestId] requestLocationUpdates accepted by HMS")
            }
            .addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    if (!completed.compareAndSet(false, true)) {
                        LogManager.w(TAG, "[$requestId] resolvable failure ignored because request already completed")
                        return@addOnFailureListener
                    }
                    mainHandler.removeCallbacks(timeoutRunnable)
                    if (tryStartResolution(e, timeoutMs, result, requestId)) {
                        return@addOnFailureListener
                    }
                }
                // Other failures reach here; the flag check drops a failure that arrives after the
                // timeout or a location result already replied.
                if (!completed.compareAndSet(false, true)) {
                    LogManager.w(TAG, "[$requestId] addOnFailureListener ignored because request already completed")
                    return@addOnFailureListener
                }
                mainHandler.removeCallbacks(timeoutRunnable)
                // Removal is requested in case HMS registered the callback before failing.
                removeLocationUpdatesSafely(fusedClient, callback, "requestFailure", requestId)
                LogManager.e(
                    TAG,
                    "[$requestId] requestLocationUpdates failed: type=${e.javaClass.name}, message=${e.message}, apiStatusCode=${(e as? ApiException)?.statusCode}, stack=${Log.getStackTraceString(e)}"
                )
                // The message falls back to the exception class name when there is no message, so
                // errorInfo is never just the prefix.
                result.success(errorResult(-5, "定位异常: ${e.message ?: e.javaClass.simpleName}"))
            }
    }

    /**
     * The activity is used when attached and the application context otherwise; the retry after
     * resolution calls this again, so it may get a different context than the first attempt.
     */
    private fun createFusedLocationClient(): FusedLocationProviderClient {
        val context = activity ?: applicationContext
        LogManager.i(TAG, "createFusedLocationClient: context=${context.javaClass.name}, hasActivity=${activity != null}")
        return LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Answers the call directly with the HMS status code when there is no activity or when a
     * resolution is already showing; otherwise it launches the screen and leaves the call pending.
     */
    private fun tryStartResolution(
        error: ResolvableApiException,
        timeoutMs: Long,
        result: MethodChannel.Result,
        requestId: String
    ): Boolean {
        val currentActivity = activity
        val apiStatusCode = error.statusCode
        LogManager.w(
            TAG,
            "[$requestId] resolvable failure captured: apiStatusCode=$apiStatusCode, message=${error.message}, hasActivity=${currentActivity != null}"
        )
        if (currentActivity == null) {
            LogManager.e(
                TAG,
                "[$requestId] cannot start HMS resolution because activity is null, stack=${Log.getStackTraceString(error)}"
            )
            result.success(errorResult(apiStatusCode, "HMS Core需要升级或修复，但当前没有可用Activity弹出引导页"))
            return true
        }
        if (pendingResolutionRequest != null) {
            // One resolution screen at a time: its result answers only the call that opened it.
            result.success(errorResult(apiStatusCode, "HMS Core引导页已在展示"))
            return true
        }

        try {
            // The pending record is stored before launching so that onActivityResult can find it;
            // the catch clears it again so a failed launch does not block later resolutions.
            pendingResolutionRequest = PendingResolutionRequest(result, timeoutMs, requestId, apiStatusCode)
            LogManager.i(
                TAG,
                "[$requestId] startResolutionForResult begin: requestCode=$HMS_RESOLUTION_REQUEST_CODE, activity=${currentActivity.javaClass.name}"
            )
            error.startResolutionForResult(currentActivity, HMS_RESOLUTION_REQUEST_CODE)
        } catch (e: Exception) {
            pendingResolutionRequest = null
            LogManager.e(
                TAG,
                "[$requestId] startResolutionForResult failed: type=${e.javaClass.name}, message=${e.message}, stack=${Log.getStackTraceString(e)}"
            )
            result.success(errorResult(apiStatusCode, "HMS Core需要升级或修复，但无法拉起引导页: ${e.message ?: e.javaClass.simpleName}"))
        }
        return true
    }

    /**
     * Only the activity references and listener are dropped; pendingResolutionRequest is kept for
     * the reattach case.
     */
    private fun detachActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
        LogManager.i(TAG, "detachActivity")
    }

    /**
     * This runs on a background thread started by the location callback, because the Geocoder
     * lookup can block on the network.
     */
    private fun successResult(location: Location, requestId: String): Map<String, Any?> {
        // A null address still gives a success map with errorCode 0: latitude and longitude are
        // filled, and every address-derived field is null.
        val address = reverseGeocode(location.latitude, location.longitude, requestId)
        val payload = mapOf(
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
            "[$requestId] successResult payload: lat=${payload["latitude"]}, lng=${payload["longitude"]}, city=${payload["city"]}, district=${payload["district"]}, address=${payload["address"]}, province=${payload["province"]}, street=${payload["street"]}"
        )
        return payload
    }

    /**
     * Uses the same keys as successResult, so Dart reads one map shape and tells outcomes apart by
     * errorCode alone.
     */
    private fun errorResult(errorCode: Int, errorInfo: String): Map<String, Any?> {
        val payload = mapOf(
            "latitude" to null,
            "longitude" to null,
            "address" to null,
            "city" to null,
            "district" to null,
            "province" to null,
            "street" to null,
            "description" to null,
            "errorCode" to errorCode,
            "errorInfo" to errorInfo
        )
        LogManager.w(TAG, "errorResult payload: code=$errorCode, message=$errorInfo")
        return payload
    }

    /**
     * Returns null when no Geocoder service exists, when nothing matches, or on IOException or
     * IllegalArgumentException; the caller treats each case as a success without an address.
     */
    private fun reverseGeocode(latitude: Double, longitude: Double, requestId: String): Address? {
        if (!Geocoder.isPresent()) {
            LogManager.w(TAG, "[$requestId] reverseGeocode skipped: Geocoder.isPresent=false")
            return null
        }
        return try {
            LogManager.i(TAG, "[$requestId] reverseGeocode start: lat=$latitude, lng=$longitude")
            // The simplified Chinese locale sets the language of the returned address fields.
            val geocoder = Geocoder(applicationContext, Locale.SIMPLIFIED_CHINESE)
            // At most one match is requested; a null or empty list becomes null through
            // firstOrNull.
            val address = geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
            if (address == null) {
                LogManager.w(TAG, "[$requestId] reverseGeocode result is null")
            } else {
                LogManager.i(
                    TAG,
                    "[$requestId] reverseGeocode success: admin=${address.adminArea}, subAdmin=${address.subAdminArea}, locality=${address.locality}, subLocality=${address.subLocality}, thoroughfare=${address.thoroughfare}, feature=${address.featureName}, line0=${address.getAddressLine(0)}"
                )
            }
            address
        } catch (e: IOException) {
            LogManager.e(
                TAG,
                "[$requestId] reverseGeocode IOException: message=${e.message}, stack=${Log.getStackTraceString(e)}"
            )
            null
        } catch (e: IllegalArgumentException) {
            LogManager.e(
                TAG,
                "[$requestId] reverseGeocode IllegalArgumentException: message=${e.message}, stack=${Log.getStackTraceString(e)}"
            )
            null
        }
    }

    /**
     * Falls back from locality to subAdminArea to adminArea. For example, if locality is null and
     * subAdminArea is "A", the city is "A"; if all three are null, the result is null.
     */
    private fun resolveCity(address: Address?): String? {
        return address?.locality ?: address?.subAdminArea ?: address?.adminArea
    }

    /**
     * Removal is asynchronous, and a failure is only logged; it never changes the reply already
     * sent or about to be sent to Dart.
     */
    private fun removeLocationUpdatesSafely(
        fusedClient: FusedLocationProviderClient,
        callback: LocationCallback,
        reason: String,
        requestId: String
    ) {
        LogManager.i(TAG, "[$requestId] removeLocationUpdates start: reason=$reason")
        fusedClient.removeLocationUpdates(callback)
            .addOnSuccessListener {
                LogManager.i(TAG, "[$requestId] removeLocationUpdates success: reason=$reason")
            }
            .addOnFailureListener { e ->
                LogManager.e(
                    TAG,
                    "[$requestId] removeLocationUpdates failed: reason=$reason, type=${e.javaClass.name}, message=${e.message}, apiStatusCode=${(e as? ApiException)?.statusCode}, stack=${Log.getStackTraceString(e)}"
                )
            }
    }

    /**
     * The id is used only to tag log lines. Two calls in the same millisecond on the same thread
     * get the same id.
     */
    private fun buildRequestId(): String {
        return "${System.currentTimeMillis()}-${Thread.currentThread().id}"
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws when the package cannot be found, and every exception here
            // maps to false.
            applicationContext.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "HuaweiLocationPlugin"
        private const val CHANNEL = "com.pelratix.yaya/location"
        private const val METHOD_GET_CURRENT_LOCATION = "getCurrentLocation"
        /**
         * The same code is passed to startResolutionForResult and checked in onActivityResult, so
         * both must use this constant.
         */
        private const val HMS_RESOLUTION_REQUEST_CODE = 9027
    }
}
