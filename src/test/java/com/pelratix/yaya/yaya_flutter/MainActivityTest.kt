/*
 * Drives MainActivity's Flutter engine from the Dart side. Each test calls a method channel
 * through the engine's binary messenger and checks the reply and its side effects. The activity is
 * built lazily, so it starts only when a test first touches dart. The tests cover plugin
 * registration and removal, moving the task back, the log levels of nativeLog, and the push calls.
 */
package com.pelratix.yaya.yaya_flutter

import android.util.Log
import com.pelratix.yaya.yaya_flutter.plugins.FlutterUiPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class MainActivityTest : AppTest() {
    /**
     * buildActivity only makes the controller. The lazy setup() call takes the activity through
     * create, start and resume, and after that the channels answer.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.setup().get() }
    private val dart by lazy { activity.flutterEngine!!.binaryMessenger }
    private val channelCalls = listOf(
        "plugin_ui_service" to "nativeLog",
        "com.pelratix.yaya/location" to "getCurrentLocation",
        "com.pelratix.yaya/location_native" to "getCurrentLocation",
    )

    @Test
    fun launchRegistersThePluginsOnTheirChannelsAndDestroyRemovesThem() {
        // A reply that arrives and is not notImplemented shows a handler is registered. Calling
        // with an empty map is enough to get that answer.
        channelCalls.forEach { (channel, method) ->
            val reply = dart.invokeFromDart(channel, method, emptyMap<String, Any>())
            assertTrue(channel, reply.replied && !reply.notImplemented)
        }
        assertNotNull(FlutterUiPlugin.getInstance())

        // Taking the activity through pause, stop and destroy must unregister every handler. The
        // same calls then come back notImplemented, and the FlutterUiPlugin instance is cleared to
        // null.
        controller.pause().stop().destroy()
        channelCalls.forEach { (channel, method) -> assertTrue(dart.invokeFromDart(channel, method).notImplemented) }
        assertNull(FlutterUiPlugin.getInstance())
    }

    @Test
    fun moveAppToBackgroundMovesTheTaskBack() {
        assertEquals(true, dart.invokeFromDart("plugin_ui_service", "moveAppToBackground").value)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun nativeLogLogsAtTheLevelGiven() {
        // Level letters match without regard to case, so "W" logs a warning. An unknown letter
        // falls back to info. Arguments that are not a map also log at info, and then the whole
        // argument is the logged message.
        val cases = listOf(
            mapOf("level" to "d", "message" to "debug line") to Log.DEBUG,
            mapOf("level" to "W", "message" to "warn line") to Log.WARN,
            mapOf("level" to "e", "message" to "error line") to Log.ERROR,
            mapOf("level" to "x", "message" to "info line") to Log.INFO,
            "not a map" to Log.INFO,
        )
        cases.forEach { (arguments, level) ->
            assertEquals(true, dart.invokeFromDart("plugin_ui_service", "nativeLog", arguments).value)
            // ShadowLog keeps every entry under the FlutterUiPlugin tag, so last() is the line
            // this call just wrote.
            val logged = ShadowLog.getLogsForTag("FlutterUiPlugin").last()
            assertEquals(level, logged.type)
            assertEquals((arguments as? Map<*, *>)?.get("message") ?: arguments, logged.msg)
        }
    }

    @Test
    fun pushCallsAnswerTrueOnBothChannels() {
        // Both channels answer true to all five push methods. Any other method, such as
        // shareToMoments, comes back notImplemented on either channel.
        listOf("plugin_ui_service", "com.pelratix.yaya/push").forEach { channel ->
            listOf("initPush", "enablePush", "disablePush", "bindUserId", "unbindUserId").forEach { method ->
                assertEquals(true, dart.invokeFromDart(channel, method, mapOf("userId" to "u1")).value)
            }
            assertTrue(dart.invokeFromDart(channel, "shareToMoments").notImplemented)
        }
    }
}
