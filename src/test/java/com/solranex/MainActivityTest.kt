package com.solranex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The URL that a media player was given. */
fun url(source: DataSource) =
    DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

fun tts(text: String, code: String = "it") =
    "https://translate.google.com/translate_tts?ie=UTF-8&q=$text&tl=$code&client=tw-ob"

/** Waits up to 30 s for the condition, which another thread makes true. */
fun await(condition: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000
    while (!condition()) {
        assertTrue("timed out", System.nanoTime() < end)
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val played = Collections.synchronizedList(mutableListOf<String>())
    private val players = Collections.synchronizedList(mutableListOf<ShadowMediaPlayer>())
    private var heard = 0
    private lateinit var activity: MainActivity
    private lateinit var greeting: String

    @Before
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { played += url(it); ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("name", "Mario Rossi"))
            .setup().get()
        online(true)
        greeting = spoken()
    }

    /** Waits for the next playback to start, completes it, and returns the URL it played. */
    private fun spoken(): String {
        await { players.size > heard && players[heard].onCompletionListener != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return played[heard++]
    }

    private fun online(on: Boolean) {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, if (on) capabilities else null)
    }

    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    private fun face() = shadowOf(activity.findViewById<ImageView>(R.id.emogiIV).drawable).createdFromResId

    @Test
    fun startShowsTheNameAndGreetsByFirstName() {
        assertEquals("Mario Rossi", activity.findViewById<TextView>(R.id.userNameTV).text.toString())
        assertTrue(greeting, greeting.startsWith("https://translate.google.com/translate_tts?ie=UTF-8&q=")
            && greeting.endsWith(" Mario &tl=IT&client=tw-ob"))
    }
}
