/*
 * Launches MainActivity under Robolectric with native graphics, lets its main looper and
 * composition settle, then draws the window's decor view into a bitmap, saves it as a PNG and
 * prints the Compose semantics tree. The key store provider and licensing are started before the
 * activity is built, and any extra qualifiers are applied before the build so the layout is chosen
 * from them.
 */
package com.DORVONO.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.licensing.LicensingStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric hosts MainActivity as Android would launch it, and the
 * screen it shows is written as a PNG (and its semantics tree printed). Run with
 * `mvn test -Dtest=AppStart` (README); `-Dstart.qualifiers=television` starts the TV layout,
 * `-Dstart.png=PATH` names the picture (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-xhdpi")
class AppStart {
    /**
     * An empty rule hosts no activity of its own, so the activity built by Robolectric below is
     * the one whose composition it waits on and inspects.
     */
    @get:Rule
    val compose = createEmptyAppComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        LicensingStandIn.start()
        // The leading plus merges the given qualifiers into the w1280dp-h720dp-xhdpi set from
        // @Config instead of replacing it; a blank or absent property changes nothing.
        System.getProperty("start.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of 100 ms advance the looper clock by two seconds in all, so delayed posts
        // and recompositions run before the drawing.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); compose.waitForIdle() }
        val view = activity.window.decorView
        // setup() has laid out the decor view, so its width and height size the bitmap; ARGB_8888
        // keeps full colour and alpha.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/screen.png").absoluteFile
        // Creates a missing directory such as target, so the output stream can open the file.
        png.parentFile?.mkdirs()
        // use closes the stream even if compress throws; quality 100 has no effect on lossless
        // PNG.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(compose.onRoot().printToString())
        println("Screen written to $png")
    }
}
