// Stand-in for the Flutter engine (io.flutter.* is not served): no Dart VM runs; its messenger is the
// channel switchboard that a test or the start uses to play the Dart side.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

    class Plugins internal constructor(private val engineBinding: FlutterPlugin.FlutterPluginBinding) {
        private val added = mutableListOf<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            // Adding the same plugin twice attaches it twice here, while Flutter's registry skips
            // a plugin whose class is already added.
            added += plugin
            plugin.onAttachedToEngine(engineBinding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        internal fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity)
            activityBinding = binding
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            activityBinding?.dispatchActivityResult(requestCode, resultCode, data) == true

        internal fun detachFromActivity() {
            added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            activityBinding = null
        }

        internal fun removeAll() {
            added.forEach { it.onDetachedFromEngine(engineBinding) }
            added.clear()
        }
    }
}
