/*
 * Robolectric tests drive MainActivity through its buttons, options menu and speech-recognition
 * results, with the media player, network state and toasts taken over by Robolectric shadows. The
 * media-info provider records every URL played, and the create listener records every player.
 * spoken() walks both lists in step through the heard counter, so it assumes the nth player
 * created gets the nth URL. Setup consumes the greeting, so a test's first spoken() returns its
 * own first playback. The helpers url, tts and await are shared with Launcher.
 */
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
import java.io.IOException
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

/**
 * Builds the Google Translate speech URL the app is expected to request. Uri.encode turns spaces
 * into %20, so tts("Ciao ciccio", "IT") ends in "q=Ciao%20ciccio&tl=IT&client=tw-ob". The language
 * code is copied exactly, so "it" and "IT" give different URLs.
 */
fun tts(text: String, code: String = "it") =
    "https://translate.google.com/translate_tts?ie=UTF-8&q=${Uri.encode(text)}&tl=$code&client=tw-ob"

/** Waits up to 30 s for the condition, which another thread makes true. */
fun await(condition: () -> Boolean) {
    // 30_000_000_000 ns is 30 s. nanoTime is used because it is monotonic.
    val end = System.nanoTime() + 30_000_000_000
    while (!condition()) {
        // Checked only while the condition is false, so a condition that is already true never
        // fails the wait.
        assertTrue("timed out", System.nanoTime() < end)
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Appended from whatever thread the player is fed on, hence the synchronized list.
     */
    private val played = Collections.synchronizedList(mutableListOf<String>())
    private val players = Collections.synchronizedList(mutableListOf<ShadowMediaPlayer>())
    /**
     * The index of the next playback spoken() will consume in both played and players. After setup
     * it is 1.
     */
    private var heard = 0
    private lateinit var activity: MainActivity
    private lateinit var greeting: String

    @Before
    fun start() {
        // The listeners go in before the activity is built, because setup() already starts the
        // greeting. The 100 ms duration is what lets spoken() finish a playback within its 200 ms
        // idle.
        ShadowMediaPlayer.setMediaInfoProvider { played += url(it); ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("name", "Mario Rossi"))
            .setup().get()
        // Done after setup because it needs the activity's ConnectivityManager. It means every
        // test starts online.
        online(true)
        greeting = spoken()
    }

    /**
     * Waits for the next playback to start, completes it, checks that the player was released, and
     * returns the URL it played.
     */
    private fun spoken(): String {
        // A set completion listener marks the point where the app has started this player.
        await { players.size > heard && players[heard].onCompletionListener != null }
        // 200 ms passes the 100 ms duration, so completion fires and the app can release the
        // player, which the END check then proves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(ShadowMediaPlayer.State.END, players[heard].state)
        return played[heard++]
    }

    private fun online(on: Boolean) {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Giving the active network null capabilities is what the app sees as offline.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, if (on) capabilities else null)
    }

    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    /**
     * The drawable resource id the face ImageView was last set from.
     */
    private fun face() = shadowOf(activity.findViewById<ImageView>(R.id.emogiIV).drawable).createdFromResId

    @Test
    fun startShowsTheNameAndGreetsByFirstName() {
        assertEquals("Mario Rossi", activity.findViewById<TextView>(R.id.userNameTV).text.toString())
        // With "Mario Rossi" the spoken text ends in a space, the first name and another space,
        // with the language code in upper case.
        assertTrue(greeting, greeting.startsWith("https://translate.google.com/translate_tts?ie=UTF-8&q=")
            && greeting.endsWith("%20Mario%20&tl=IT&client=tw-ob"))
    }

    @Test
    fun playSpeaksAQuestionOfTheCheckedList() {
        for ((radio, list) in listOf(R.id.colmi to Colmi.COLMI, R.id.indovinelli to Colmi.INDOVINELLI)) {
            activity.findViewById<RadioGroup>(R.id.radiogroup).check(radio)
            val play = activity.findViewById<android.view.View>(R.id.playbtn)
            play.performClick()
            assertEquals(R.drawable.ic_thinking, face())
            // The index must be even, so it points at a question, never at an answer.
            assertTrue(!play.isEnabled && activity.randomNum % 2 == 0)
            // Questions are spoken with the lower-case code "it", unlike the greetings.
            assertEquals(tts(list[activity.randomNum]), spoken())
            assertTrue(play.isEnabled)
        }
    }

    @Test
    fun repeatAndAnswerSpeakTheQuestionPlayedThenItsAnswer() {
        click(R.id.playbtn)
        spoken()
        val question = activity.randomNum
        // Switching the radio picks the list for the next play, not for the riddle in hand.
        activity.findViewById<RadioGroup>(R.id.radiogroup).check(R.id.indovinelli)
        click(R.id.repeat)
        // Repeat uses the list and index of the last play, so it still reads COLMI although
        // INDOVINELLI is now checked.
        assertEquals(tts(Colmi.COLMI[question]), spoken())
        click(R.id.answerplay)
        assertEquals(tts(Colmi.COLMI[question + 1]), spoken())
        // When the stream can't be had, the button comes back and the player is released.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tts(Colmi.COLMI[question])), IOException("offline"))
        val repeat = activity.findViewById<android.view.View>(R.id.repeat)
        repeat.performClick()
        // Idles the main looper inside the loop because the button is re-enabled by a task posted
        // back from the failing background work.
        await { shadowOf(Looper.getMainLooper()).idle(); repeat.isEnabled }
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }

    @Test
    fun aVoiceReplyIsRightWhenItContainsTheAnswer() {
        click(R.id.playbtn)
        spoken()
        val answer = Colmi.COLMI[activity.randomNum + 1]
        for ((reply, expectedFace, toast) in listOf(
            Triple("forse ${answer.uppercase()}", R.drawable.ic_smile, "You are right"),
            Triple("non lo so", R.drawable.ic_sad, "You are Wrong"))) {
            click(R.id.promptSpeechInput)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(123, request.requestCode)
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
            assertEquals("it", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(reply))
            // Hands the recognizer result to the activity as if the system returned it for request
            // code 123.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
            assertEquals(expectedFace, face())
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun theShareItemRecommendsTheStoreLink() {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share_menu)))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.solranex"))
    }

    @Test
    fun exitSaysFarewellByFirstNameAndFinishes() {
        click(R.id.finishapp)
        assertTrue(activity.isFinishing)
        // The farewell is still played after finish(), and with "Mario Rossi" it uses only the
        // first name, followed by a space.
        assertTrue(spoken().endsWith("%20Mario%20&tl=IT&client=tw-ob"))
    }

    @Test
    fun cambioSpeaksItsPhrase() {
        click(R.id.Cambio)
        assertEquals(tts("Ciao ciccio", "IT"), spoken())
    }

    @Test
    fun greetingsAndFarewellsReachEveryEntryAndNameAOneWordUserWhole() {
        // 300 greetings and 300 farewells, plus the greeting from setup, give the 601 URLs awaited
        // below.
        repeat(300) {
            activity.Saluto("Mario", true)
            activity.Saluto("Mario", false)
        }
        await { played.size == 601 }
        // With a one-word name the phrase ends in the name itself, with no trailing space as there
        // is for "Mario Rossi".
        assertTrue(played.contains(tts("ci sei Mario", "IT")))
        assertTrue(played.contains(tts("stamme bene Mario", "IT")))
    }

    @Test
    fun beforeAnyPlayEachRiddleJobAsksForOne() {
        for ((id, toast) in listOf(
            R.id.repeat to "Please play first", R.id.answerplay to "Please play first",
            R.id.promptSpeechInput to "Please play sudio first to give answer",
            R.id.shareAudios to "please play audio first to share")) {
            click(id)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // None of the four jobs starts an activity before a riddle has been played.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Only the greeting's player exists, so no job tried to play anything.
        assertEquals(1, players.size)
    }

    @Test
    fun offlineOrWithoutARecognizerTheJobsSaySo() {
        click(R.id.playbtn)
        spoken()
        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent.
        // Without a speech recognizer in Robolectric, the app shows its not-supported toast.
        shadowOf(activity.application).checkActivities(true)
        click(R.id.promptSpeechInput)
        assertEquals("Speech is not supported by this language", ShadowToast.getTextOfLatestToast())
        online(false)
        for (id in listOf(R.id.playbtn, R.id.repeat, R.id.answerplay)) {
            click(id)
            assertEquals("Make sure you are connected with internet", ShadowToast.getTextOfLatestToast())
        }
        click(R.id.shareAudios)
        assertEquals("Make sure internet is connected", ShadowToast.getTextOfLatestToast())
        // Two players are the greeting and the one play: going offline stops every later job
        // before it creates a player.
        assertEquals(2, players.size)
    }

    @Test
    fun shareSendsTheQuestionAndItsAnswerAsAudio() {
        click(R.id.playbtn)
        spoken()
        click(R.id.shareAudios)
        // Sharing first writes the audio files on another thread, so the chooser arrives later.
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both files go out through the app's FileProvider, with read permission granted on the
        // intent.
        assertEquals(listOf("com.solranex.fileprovider", "com.solranex.fileprovider"), uris.map { it.authority })
        // The file name carries the question index, which links the file to the riddle played.
        assertTrue(uris[0].lastPathSegment!!.startsWith("file-Colmo-${activity.randomNum}-"))
        assertTrue(uris[1].lastPathSegment!!.startsWith("file-Risposta-Colmo-${activity.randomNum}-"))
        val files = uris.map { java.io.File(activity.filesDir, it.lastPathSegment!!).readBytes() }
        // Indexing it[0] also requires the question file to be non-empty. The inequality below
        // shows the question and the answer are two different files.
        assertTrue(files[1].isNotEmpty() && files.all { it[0] == 0xFF.toByte() })
        assertNotEquals(files[0].toList(), files[1].toList())
    }
}
