/*
 * Starts MainActivity through AppHost and checks the plugins it loads, the WebView's text zoom at
 * two font scales, and the screen that Health Connect's rationale intent opens.
 */
package com.renmenia.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun theBridgeLoadsTheThreePlugins() {
        val host = AppHost().start()
        for (plugin in listOf("GeoQuest", "HealthBridge", "MotionActivity")) {
            assertTrue(plugin, host.call(plugin, "isAvailable").has("available"))
        }
    }

    @Test
    fun aLargeFontScaleIsCappedAtNormalZoom() {
        // At a 1.3 font scale the zoom stays at 100, while 0.85 below gives 85.
        assertEquals(100, AppHost().start(1.3f).activity.bridge.webView.settings.textZoom)
    }

    @Test
    fun aSmallFontScaleStillShrinksTheWebContent() {
        assertEquals(85, AppHost().start(0.85f).activity.bridge.webView.settings.textZoom)
    }

    @Test
    fun healthConnectsRationaleIntentOpensTheRationaleScreen() {
        // Needs no started activity: the intent is resolved through the package manager, and that
        // screen is built directly.
        val text = AppHost().screenText(Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"))
        assertTrue(text, text.startsWith("Questline reads your steps"))
    }
}
