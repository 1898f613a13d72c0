/*
 * Robolectric tests of the link between app and Pi, each run against a PiStub on loopback. One
 * follows the Programmverbindung and WLAN rows as pongs stop, return and the network is lost. One
 * checks that the VOX threshold slider sends its command at once and keeps its value across
 * launches. One checks that UdpClient left after a stop and restart has just one receive thread.
 * Main-looper time is advanced with ShadowLooper, and pumpUntil waits for the real UDP replies.
 */
package de.qualadex.airvox

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun program() = rule.detail("Programmverbindung")

    @Test fun linkStatusFollowsPongsAndWifi() = PiStub().use { pi ->
        launchMain().use {
            pumpUntil { program() == "Erreichbar" }
            assertEquals("AirVox-Netzwerk", rule.detail("WLAN"))
            rule.onNodeWithText("Start").assertIsEnabled()

            // Pins the timeout edge: after 6.9 s of looper time without pongs the row still reads
            // reachable, and after 7 s it does not. The WLAN row then shows that the Pi is silent
            // as well.
            pi.answering = false
            ShadowLooper.idleMainLooper(6900, MILLISECONDS)
            assertEquals("Erreichbar", program())
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            assertEquals("Keine Antwort", program())
            assertEquals("Verbunden (kein Pi)", rule.detail("WLAN"))

            pi.answering = true
            // Lets looper-timed pings go out again, then pumpUntil waits in real time for the
            // pong.
            ShadowLooper.idleMainLooper(2, SECONDS)
            pumpUntil { program() == "Erreichbar" }

            val cm = ApplicationProvider.getApplicationContext<Context>()
                .getSystemService(ConnectivityManager::class.java)
            // Simulates losing the network by calling onLost on every callback registered with the
            // shadow ConnectivityManager.
            shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
            pumpUntil { rule.detail("WLAN") == "Nicht verbunden" }
        }
    }

    @Test fun voxThresholdSentAtOnceAndKept() = PiStub().use { pi ->
        launchMain().use {
            // The slider whose range ends at 2000; the first scenario is closed before the second
            // launch, so 1200 is read back from stored state.
            rule.setSlider(2000f, 1200f)
            assertEquals(PiStub.Command(AudioConfig.CMD_VOX_THRESHOLD, 1200f), pi.commands.poll(5, SECONDS))
        }
        launchMain().use {
            assertEquals(1200f, rule.sliderValue(2000f))
        }
    }

    @Test fun restartKeepsOneReceiveThread() {
        fun receivers() = Thread.getAllStackTraces().keys.filter { it.name == "UdpClient-rx" }
        // Receive threads left over from earlier tests are subtracted; the count must settle at
        // exactly one, so the thread from the first start has to end.
        val earlier = receivers()
        val client = UdpClient()
        client.start()
        client.stop()
        client.start()
        try {
            pumpUntil { (receivers() - earlier).size == 1 }
        } finally {
            // Stops the client even on failure, so its thread does not leak into later tests.
            client.stop()
        }
    }
}
