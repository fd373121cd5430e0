// Stand-in for HMS's API failures (com.huawei.hms.* is not served).
package com.huawei.hms.common

import android.app.Activity
import android.content.Intent

open class ApiException(val statusCode: Int, message: String) : Exception(message)

/** A failure the user can resolve on the screen that [resolution] opens. */
class ResolvableApiException(statusCode: Int, message: String, private val resolution: Intent) :
    ApiException(statusCode, message) {
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        // This stub starts a plain Intent, while HMS launches the resolution PendingIntent held by
        // its Status.
        activity.startActivityForResult(resolution, requestCode)
    }
}
