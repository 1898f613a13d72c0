package de.qualadex.airvox

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README), not a test: runs MainActivity under Robolectric as the launcher
 * starts it, against the Pi stand-in (stubs/PiStub.kt) on 127.0.0.1, prints the screen once the
 * Pi answers and draws it to target/airvox.png.
 */
@RunWith(RobolectricTestRunner::class)
class AirVoxStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        PiStub().use {
            launchMain().use { scenario ->
                pumpUntil { rule.detail("Programmverbindung") == "Erreichbar" }
                println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bmp))
                    File("target/airvox.png").outputStream()
                        .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
