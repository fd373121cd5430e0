/*
 * Launches the app the way the device launcher would, then prints the text of every node on the
 * first screen. It is a way to see what a fresh start shows, and it asserts nothing beyond the
 * launch itself working.
 */
package com.pelratix.yaya.yaya_flutter

import android.app.Activity
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: YayaApplication, then the manifest's launcher activity; prints the texts it shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The !! fails the test at once if the manifest declares no launcher activity for this
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            scenario.onActivity { println("== ${it.javaClass.simpleName} ==") }
            // The empty rule has no activity of its own, so it reads the composition of the
            // activity ActivityScenario launched. useUnmergedTree prints texts merged into a
            // button or row one node at a time.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ") { it.text }) }
        }
    }
}
