/*
 * Launches MainActivity through StubBackendRule, waits for the home text, then draws the window's
 * decor view into an ARGB_8888 bitmap and writes it as a PNG. Native graphics mode and the fixed
 * 411×891 dp xhdpi screen give real pixels of the same size on every run.
 */
package com.solvovio.pasajero

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn test -Dtest=StartApp`): MainActivity under Robolectric, talking to the
 * stand-in backend of stubs/, with its first screen saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = stub.launchApp()
        compose.waitForText("Tu recorrido")
        scenario.onActivity {
            val root = it.window.decorView
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            // The target folder must already exist, as Maven's build leaves it; quality 100 has no
            // effect on lossless PNG.
            File("target/start.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
