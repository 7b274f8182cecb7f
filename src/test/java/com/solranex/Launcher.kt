/*
 * Renders MainActivity once under Robolectric as a preview run rather than as a check. A hook on
 * the shadow media player records the first URL handed to a player. The run then waits for the
 * greeting to start, lets the clock run past its end and draws the decor view into a bitmap.
 */
package com.solranex

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start: opens MainActivity with the name that the sign-in screen would pass (-Dname), plays
 * the greeting on the host's media player and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        var spoken: String? = null
        // Called when the activity sets a data source. The 1000 ms duration makes the greeting run
        // one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider { spoken = url(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("name", System.getProperty("name", "Mario Rossi"))).setup().get()
        // The greeting is requested off the test thread, so the test polls rather than reading
        // spoken right away.
        await { spoken != null }
        println("Speaking: $spoken")
        // Two simulated seconds carry the 1 s playback past completion, so the screen drawn is the
        // one after the greeting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val screen = activity.window.decorView
        // The qualifiers give 360 × 760 dp at xhdpi (2×), so the bitmap is 720 × 1520 px. NATIVE
        // graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
