// Stand-in for the Flutter embedding's FragmentActivity host (io.flutter.* is not served): it creates
// an engine, lets the subclass configure it, attaches the ActivityAware plugins and forwards results.
package io.flutter.embedding.android

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an engine object is built here, and no FlutterFragment or Dart entrypoint runs,
        // unlike the real activity, which hosts a Flutter UI.
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    /** There are no generated plugins here, so the default registers nothing. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.apply {
            detachFromActivity()
            removeAll()
        }
        flutterEngine = null
        super.onDestroy()
    }
}
