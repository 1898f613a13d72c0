/*
 * Robolectric tests of the audio session: Start and Stopp, the mic permission request, radio
 * playback at the Empfang volume, mic sending while PTT is pressed, pausing while the Pi is
 * silent, and slider values kept across launches. The shadow recorder yields alternating samples
 * 1000 and 20000 every 60 ms, and the shadow track queues each written buffer as a sample list in
 * played. A fresh PiStub per test instance is bound before launch and closed in closePi, so the
 * port is free for the next test. Gains are checked through worked numbers, such as 20000 times 2
 * clipped to 32767.
 */
package de.qualadex.airvox

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val pi = PiStub()
    private val played = LinkedBlockingQueue<List<Int>>()

    /**
     * Little-endian 16-bit encoding: pcm(1000, -30000) gives 4 bytes.
     */
    private fun pcm(vararg samples: Int): ByteArray = ByteBuffer.allocate(samples.size * 2)
        .order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

    private fun samples(pcm: ByteArray): List<Int> {
        val bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        return List(pcm.size / 2) { bb.short.toInt() }
    }

    @Before fun audio() {
        // The mic gives 1000, 20000, ... at about 60 ms a chunk; the track reports what it plays.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills the requested size starting with 1000 at even indices and returns size rounded
            // down to even, so every read is a full chunk; the sleep paces the capture loop.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(60)
                pcm(*IntArray(size / 2) { if (it % 2 == 0) 1000 else 20000 }).copyInto(data, offset)
                return size / 2 * 2
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.add(samples(data)) }
    }

    @After fun closePi() = pi.close()

    private fun grantRecordAudio() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Waits for a pong, since Start stays disabled without one.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        launchMain().also {
            pumpUntil { rule.detail("Programmverbindung") == "Erreichbar" }
        }

    /**
     * Assumes the permission is already granted; otherwise no session starts and Stopp never
     * shows.
     */
    private fun clickStart() {
        rule.onNodeWithText("Start").performClick()
        pumpUntil { rule.onAllNodes(hasText("Stopp")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Returns null after 5 s without a command.
     */
    private fun nextVox() = pi.commands.poll(5, SECONDS)

    /**
     * Without permission, Start only requests RECORD_AUDIO, and nothing starts or is sent. Once
     * the grant result is delivered, the session starts and sends the default threshold of 500.
     * After Stopp, a radio packet is not played.
     */
    @Test fun startAsksForMicThenStopsAgain() {
        launch().use { scenario ->
            rule.onNodeWithText("Start").performClick()
            ShadowLooper.idleMainLooper()
            var request: PermissionsRequest? = null
            scenario.onActivity { request = shadowOf(it).lastRequestedPermission }
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request!!.requestedPermissions.toList())
            rule.onNodeWithText("Start").assertExists()
            assertNull(pi.commands.poll(200, MILLISECONDS))

            grantRecordAudio()
            scenario.onActivity {
                // Robolectric shows no dialog, so the result is fed to the activity directly with
                // the captured request.
                it.onRequestPermissionsResult(request!!.requestCode, request!!.requestedPermissions,
                    intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            pumpUntil { rule.detail("Audio") == "Warte auf Daten..." }
            rule.onNodeWithText("Stopp").assertExists()
            assertEquals(PiStub.Command(AudioConfig.CMD_VOX_THRESHOLD, 500f), nextVox())

            rule.onNodeWithText("Stopp").performClick()
            rule.onNodeWithText("Start").assertExists()
            assertEquals("—", rule.detail("Audio"))
            pi.sendRadio(pcm(1))
            assertNull(played.poll(300, MILLISECONDS))
        }
    }

    @Test fun radioIsPlayedAtEmpfangVolume() {
        grantRecordAudio()
        launch().use {
            // Sets the slider ending at 2 to 1.5, so 1000 becomes 1500, and -30000 becomes -45000,
            // which is clipped to -32768.
            rule.setSlider(2f, 1.5f)
            clickStart()
            pi.sendRadio(pcm(1000, -30000))
            assertEquals(listOf(1500, -32768), played.poll(5, SECONDS))
            // The Audio row shows reception, then falls back once no more radio arrives.
            pumpUntil { rule.detail("Audio") == "Funk-Empfang" }
            pumpUntil { rule.detail("Audio") == "Warte auf Daten..." }
        }
    }

    @Test fun pttOpensMicAtMikrofonGain() {
        grantRecordAudio()
        launch().use {
            // Sets the slider ending at 3 to 2, so the mic's 1000 and 20000 become 2000 and 40000,
            // the latter clipped to 32767.
            rule.setSlider(3f, 2f)
            clickStart()
            // Mic is recorded but not sent until PTT is pressed.
            assertNull(pi.micAudio.poll(300, MILLISECONDS))
            pi.sendPtt(true)
            pumpUntil { rule.detail("Sendetaste (PTT)") == "Gedrückt — Mikrofon aktiv" }
            val first = pi.micAudio.poll(5, SECONDS)
            val second = pi.micAudio.poll(5, SECONDS)
            assertTrue(second.seq > first.seq)
            assertEquals(listOf(2000, 32767), samples(first.pcm).take(2))
            // A full chunk, because the shadow source always fills the whole read.
            assertEquals(AudioConfig.CHUNK_BYTES, first.pcm.size)
            pumpUntil { rule.detail("Audio") == "Mikrofon aktiv" }
            pi.sendRadio(pcm(1, 2))
            pumpUntil { rule.detail("Audio") == "Senden & Empfangen" }

            pi.sendPtt(false)
            pumpUntil { rule.detail("Sendetaste (PTT)") == "Nicht gedrückt" }
            // Lets chunks already in flight when PTT was released arrive, so clear removes them
            // before the silence check.
            Thread.sleep(100)
            pi.micAudio.clear()
            assertNull(pi.micAudio.poll(300, MILLISECONDS))
        }
    }

    @Test fun piLostPausesSessionAndPongResumesIt() {
        grantRecordAudio()
        launch().use {
            clickStart()
            // Consumes the first threshold command, so the one awaited after the pongs return must
            // be a resend.
            nextVox()
            pi.sendPtt(true)
            pumpUntil { rule.detail("Audio") == "Mikrofon aktiv" }
            pi.answering = false
            ShadowLooper.idleMainLooper(7, SECONDS)
            assertEquals("Keine Antwort", rule.detail("Programmverbindung"))
            // Session is paused, not stopped: Stopp stays and radio is not played.
            rule.onNodeWithText("Stopp").assertExists()
            pi.sendRadio(pcm(7))
            assertNull(played.poll(300, MILLISECONDS))

            // Clears mic audio so the last poll sees only chunks sent after the resume.
            pi.micAudio.clear()
            pi.answering = true
            ShadowLooper.idleMainLooper(2, SECONDS)
            pumpUntil { rule.detail("Programmverbindung") == "Erreichbar" }
            assertEquals(PiStub.Command(AudioConfig.CMD_VOX_THRESHOLD, 500f), nextVox())
            pi.sendRadio(pcm(7))
            assertEquals(listOf(7), played.poll(5, SECONDS))
            // PTT is still pressed at the Pi, so the resumed session sends the mic again.
            assertNotNull(pi.micAudio.poll(5, SECONDS))
        }
    }

    @Test fun volumesApplyAtOnceAndAreKept() {
        grantRecordAudio()
        launch().use {
            clickStart()
            // Changed during a running session: radio 1000 at 0.5 plays as 500, and mic 1000 and
            // 20000 at 3 become 3000 and 60000, the latter clipped to 32767.
            rule.setSlider(2f, 0.5f)
            rule.setSlider(3f, 3f)
            pi.sendRadio(pcm(1000))
            assertEquals(listOf(500), played.poll(5, SECONDS))
            pi.sendPtt(true)
            pumpUntil { rule.detail("Sendetaste (PTT)") == "Gedrückt — Mikrofon aktiv" }
            assertEquals(listOf(3000, 32767), samples(pi.micAudio.poll(5, SECONDS).pcm).take(2))
        }
        launch().use {
            // The second launch reads both values back, which shows they were stored.
            assertEquals(0.5f, rule.sliderValue(2f))
            assertEquals(3f, rule.sliderValue(3f))
        }
    }
}
