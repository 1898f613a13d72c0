/*
 * Launches the app with no PiStub listening and checks the idle screen: WLAN reads "Nicht
 * verbunden", Programmverbindung reads "—", and Start is disabled. Clicking Start neither starts a
 * session nor asks for any permission.
 */
package de.qualadex.airvox

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsWithoutPi() {
        launchMain().use { scenario ->
            rule.onAllNodesWithText("AirVox").onFirst().assertExists()
            assertEquals("Nicht verbunden", rule.detail("WLAN"))
            assertEquals("—", rule.detail("Programmverbindung"))
            // The click on the disabled button is still performed, to show that it has no effect.
            rule.onNodeWithText("Start").assertIsNotEnabled().performClick()
            rule.onNodeWithText("Start").assertExists()
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }
}
