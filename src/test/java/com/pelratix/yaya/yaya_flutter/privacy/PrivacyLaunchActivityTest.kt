/*
 * Runs the first-launch consent screen through a compose rule that launches PrivacyLaunchActivity
 * before each test. Agreeing stores consent through PrivacyConsentStore, opens MainActivity and
 * finishes the screen. Disagreeing only finishes it. Tapping the user agreement inside the text
 * opens PrivacyAgreementWebActivity with the title and URL from PrivacyAgreementLinks.
 */
package com.pelratix.yaya.yaya_flutter.privacy

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.pelratix.yaya.yaya_flutter.AppTest
import com.pelratix.yaya.yaya_flutter.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives real text measurement, which the link tap below needs to find where
 * the title sits.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivacyLaunchActivityTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<PrivacyLaunchActivity>()

    @Test
    fun agreeSavesConsentOpensMainAndLaterLaunchesSkipTheScreen() {
        compose.onNodeWithText("《用户服务协议》", substring = true).assertExists()
        compose.onNodeWithText("不同意").assertExists()
        // Agreeing stores consent, starts MainActivity and finishes this screen.
        compose.onNodeWithText("同意").performClick()

        assertTrue(PrivacyConsentStore.hasAccepted(app))
        assertEquals(MainActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        assertTrue(compose.activity.isFinishing)

        // Once consent is stored, a later create goes straight to MainActivity and finishes
        // without showing the screen.
        val relaunch = Robolectric.buildActivity(PrivacyLaunchActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(relaunch).nextStartedActivity.component?.className)
        assertTrue(relaunch.isFinishing)
    }

    @Test
    fun disagreeClosesAndSavesNothing() {
        compose.onNodeWithText("不同意").performClick()

        assertTrue(compose.activity.isFinishing)
        assertFalse(PrivacyConsentStore.hasAccepted(app))
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }

    @Test
    fun tapOnUserAgreementOpensItsPage() {
        val text = compose.onNodeWithText("《用户服务协议》", substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's current layout. The bounding box of
        // the title's first character is a point inside the link, so clicking its centre fires the
        // link.
        text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        val linkBox = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf("用户服务协议"))
        text.performTouchInput { click(linkBox.center) }

        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(PrivacyAgreementWebActivity::class.java.name, started.component?.className)
        assertEquals(PrivacyAgreementLinks.USER_AGREEMENT_TITLE, started.getStringExtra("extra_title"))
        assertEquals(PrivacyAgreementLinks.userAgreementUrl, started.getStringExtra("extra_url"))
        // The URL extra must be https.
        assertTrue(started.getStringExtra("extra_url")!!.startsWith("https://"))
    }
}
