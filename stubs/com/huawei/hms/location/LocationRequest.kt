// Stand-in for HMS's location request and result types (com.huawei.hms.* is not served).
package com.huawei.hms.location

import android.location.Location

class LocationRequest {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var numUpdates: Int = Int.MAX_VALUE
    var priority: Int = PRIORITY_HIGH_ACCURACY
    var needAddress: Boolean = false

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

open class LocationCallback {
    /**
     * Unlike HMS's LocationCallback, this stub has no onLocationAvailability callback.
     */
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
