// Stand-in for HMS's fused location provider (com.huawei.hms.* is not served): it hands on to
// Android's own LocationManager, taking fixes from the system's enabled providers.
package com.huawei.hms.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.huawei.hms.common.ResolvableApiException

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** Fails with a resolvable error that opens the location settings when no provider is on. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        // Unlike the single fused source in HMS, every enabled system provider reports on its own
        // here, so with GPS and network both on, a fix from either counts toward numUpdates.
        val providers = locationManager.getProviders(true) - LocationManager.PASSIVE_PROVIDER
        if (providers.isEmpty()) {
            val settings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            return Task(exception = ResolvableApiException(RESOLUTION_REQUIRED, "location service is off", settings))
        }
        var delivered = 0
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (delivered >= request.numUpdates) return
                if (++delivered == request.numUpdates) removeLocationUpdates(callback)
                callback.onLocationResult(LocationResult(listOf(location)))
            }
        }
        listeners[callback] = listener
        // Only fastestInterval spaces the fixes here, and interval and priority go unused, though
        // the HMS fused provider honors them.
        providers.forEach { locationManager.requestLocationUpdates(it, request.fastestInterval, 0f, listener, looper) }
        return Task()
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Task()
    }

    private companion object {
        const val RESOLUTION_REQUIRED = 6
    }
}

/** An already finished task: listeners added to it hear of its outcome at once. */
class Task<T> internal constructor(private val result: T? = null, private val exception: Exception? = null) {
    fun addOnSuccessListener(listener: (T?) -> Unit): Task<T> {
        if (exception == null) listener(result)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        exception?.let(listener)
        return this
    }
}
