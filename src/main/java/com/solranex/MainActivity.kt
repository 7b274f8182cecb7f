/*
 * Runs a spoken quiz: it picks a random entry from Colmi.COLMI or Colmi.INDOVINELLI, speaks it
 * through Google Translate's text-to-speech URL, and lets the user answer by voice, showing a
 * smile or sad icon. playbtn must run first, because it sets randomNum and isColmi, and repeat,
 * answerplay, promptSpeechInput, onActivityResult, shareAudios and download all read them.
 * shareAudios fetches the question audio and then the answer audio one after the other; the first
 * response is kept in bytes for download, which writes both files and shares them. Banner and
 * interstitial ads are loaded in onCreate, and every fifth playbtn tap shows the interstitial. A
 * spoken greeting runs at start and a farewell runs in finishapp.
 */
package com.solranex

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.speech.RecognizerIntent
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.facebook.AccessToken
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.auth.FacebookAuthProvider

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class MainActivity : AppCompatActivity() {


    /**
     * Rebuilt on every shareAudios call; the nested callback reads this field, so the second
     * request uses whichever instance was assigned last.
     */
    lateinit var myRetrofitQ: MyRetrofitQ
    /**
     * Passed to every FileProvider.getUriForFile call in download, so it has to name the
     * FileProvider that can serve files from filesDir.
     */
    private val authorities:String="com.solranex.fileprovider"
    /**
     * Question audio stored by shareAudios' first callback and read by download; if download runs
     * before any assignment, the lateinit access throws and download's catch logs it.
     */
    lateinit var bytes: ByteArray

    /**
     * Counts playbtn taps since the last interstitial check; it goes 1 to 5, then resets to 0.
     */
    var count:Int=0
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Both views are assigned in onCreate and later dereferenced with !!, so they must not be used
     * before onCreate.
     */
    var radioGroup:RadioGroup? = null
    var emojiIView:ImageView?= null
    /**
     * -1 means nothing has been played yet. Otherwise it is an even index into the list chosen by
     * isColmi, and its answer is at randomNum + 1.
     */
    var randomNum = -1
    /**
     * Chooses which list randomNum indexes; only playbtn sets it, from the checked radio button.
     */
    var isColmi = true
    /**
     * Saluto runs last because it needs the content view set by setContentView to find the view it
     * passes to getSpeech.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mInterstitialAd= InterstitialAd(this)

        mInterstitialAd.adUnitId = getString(R.string.interno1)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        radioGroup = findViewById(R.id.radiogroup)
        val welcome_text=findViewById<TextView>(R.id.userNameTV)
        emojiIView = findViewById(R.id.emogiIV)
        val name=intent.getStringExtra("name")
        welcome_text.text=name

        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && !accessToken.isExpired) {
            val credential = FacebookAuthProvider.getCredential(accessToken.token)
        }
        Saluto(name,true)
    }
    /**
     * Assigned in onCreate before loadAd; reading it earlier throws.
     */
    lateinit var mAdView : AdView
    /**
     * The view is not disabled here, so getSpeech's later re-enable leaves it as it was.
     */
    fun Cambio(view: View) {
        getSpeech("Ciao ciccio","IT",view)
    }

    /**
     * v selects the opening greetings (true, used by onCreate) or the farewells (false, used by
     * finishapp); nextInt's upper bound is exclusive, so any entry of the chosen array can be
     * picked.
     */
    fun Saluto(name: String?, v: Boolean) {
        var nonsaluto= arrayOf("Salve","Ciao","Benvenuto","Bentornato","Bentrovato","bella","ogni tanto ce se rivede"
                ,"saluti","distinti saluti","buongiorno o buonasera","me sei mancato","chi non more se rivede","glielai fatta a trovarmi"
                ,"non è difficile apri la APP","sei pronto","ci sei")

        var saluto= arrayOf("Salve","Ciao","torna presto","bella","ogni tanto ce se rivede"
                ,"saluti","distinti saluti","buongiorno o buonasera","se vedemo presto","non è difficile apri la APP, ricordalo","ricordati di me",
                "saluta tutti","spero che te sei divertito","stamme bene")

        val saluti = if (v)
            nonsaluto[ThreadLocalRandom.current().nextInt(0, nonsaluto.size)]
        else saluto[ThreadLocalRandom.current().nextInt(0, saluto.size)]
        var nome: String? = null
        // indexOf gives -1 when there is no space, so a one-word name such as "Mario" is used
        // whole; a null name makes index null rather than -1, so the else branch runs and nome
        // stays null.
        val index = name?.indexOf(' ')
        // When the name holds a space, nome becomes the
        // first word plus that space. For "Mario Rossi", index is 5 and nome is "Mario ".
        if (index == -1) nome = name
        else nome = name?.substring(0, index!! + 1)

        // The first child of the content root stands in as the view that getSpeech re-enables.
        getSpeech(saluti + " " + nome, "IT", findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    /**
     * Returning true is what makes the inflated menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = MenuInflater(this)
        menuInflater.inflate(R.menu.menu,menu)
        return true
    }

    /**
     * Only share_menu does anything; any exception from building or starting the chooser is
     * swallowed, and true is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.share_menu){
            try{
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, """
                    ${"\nLet me recommend you this application\n\n" +
                            "https://play.google.com/store/apps/details?id=com.solranex"}
                    
                    
                    """.trimIndent())
                }
                startActivity(Intent.createChooser(intent, "choose one"))
            }
            catch (e: Exception)
            {
            }
        }
        return true
    }

    /**
     * Recognition only starts once playbtn has chosen an entry; request code 123 is the one
     * onActivityResult checks, and a missing recognizer raises ActivityNotFoundException.
     */
    fun promptSpeechInput(view: View) {
        val sttIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it")
        sttIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak")

        try {
            if (randomNum != -1)
                startActivityForResult(sttIntent, 123)
            else Toast.makeText(this,"Please play sudio first to give answer",Toast.LENGTH_SHORT).show()
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "promptSpeechInput: " + e.message)
            Toast.makeText(applicationContext, "Speech is not supported by this language", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled recognition or another request code skips scoring, so the icon keeps its
        // current state.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null ) {
            // Only the top hypothesis, result[0], is scored. A match needs that text to contain
            // the answer after both are trimmed and lowercased, so "è la luna piena" counts as
            // right against the answer "La Luna".
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!

            if(randomNum!=-1)
                if(isColmi){
                    if(result[0].trim().toLowerCase(Locale.ROOT).contains(Colmi.COLMI[randomNum + 1].trim().toLowerCase())){
                        emojiIView!!.setImageResource(R.drawable.ic_smile)
                        Toast.makeText(this,"You are right",Toast.LENGTH_SHORT).show()
                    }else{
                        emojiIView!!.setImageResource(R.drawable.ic_sad)
                        Toast.makeText(this,"You are Wrong",Toast.LENGTH_SHORT).show()
                    }
                }else{
                    if(result[0].trim().toLowerCase(Locale.ROOT).contains(Colmi.INDOVINELLI[randomNum + 1].trim().toLowerCase())){
                        emojiIView!!.setImageResource(R.drawable.ic_smile)
                        Toast.makeText(this,"You are right",Toast.LENGTH_SHORT).show()
                    }else{
                        emojiIView!!.setImageResource(R.drawable.ic_sad)
                        Toast.makeText(this,"You are Wrong",Toast.LENGTH_SHORT).show()
                    }

                }
            else Toast.makeText(this,"Please Play First",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Taps 1 to 4 only raise count; tap 5 resets it to 0 and shows the interstitial if one has
     * finished loading. Whether or not an ad is shown, the audio entry is still chosen and played.
     */
    fun playbtn(view: View) {
        count++

        if (count == 5) {

            count = 0

            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }

            // The listener reloads a fresh ad after a close or a failed load, so a later fifth tap
            // can show one. It is attached only on a fifth tap, so reloads start after the first
            // listener is set.
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }

                override fun onAdClosed() {
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }
            }
        }
        if(isOnline(this)){
            emojiIView!!.setImageResource(R.drawable.ic_thinking)
            if(radioGroup!!.checkedRadioButtonId==R.id.colmi){

                isColmi = true

                // Even indices hold the question, the next entry its answer
                randomNum=ThreadLocalRandom.current().nextInt(0,Colmi.COLMI.size - 1)
                if(randomNum % 2 != 0) randomNum -= 1
                // Disabling the tapped view stops a second tap from starting overlapping playback
                // until getSpeech re-enables it.
                view.isEnabled = false
                getSpeech(Colmi.COLMI[randomNum],"it",view)
            }
            else{
                isColmi = false
                randomNum=ThreadLocalRandom.current().nextInt(0,Colmi.INDOVINELLI.size - 1)
                if(randomNum % 2 != 0) randomNum -= 1

                view.isEnabled = false
                getSpeech(Colmi.INDOVINELLI[randomNum],"it",view)
            }
        }
        else Toast.makeText(this,"Make sure you are connected with internet", Toast.LENGTH_SHORT).show()


    }

    /**
     * The work runs on a new thread because prepare() blocks while it streams from the network.
     * text is URL-encoded into q, and code goes into tl as the language.
     */
    fun getSpeech(text: String, code: String, view: View) {
        Thread(Runnable {
            val uri =
                    Uri.parse("https://translate.google.com/translate_tts?ie=UTF-8&q=${Uri.encode(text)}&tl=$code&client=tw-ob")
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(this, uri)
                mediaPlayer.prepare()
                mediaPlayer.start()
                // The caller disables the view before calling. It is enabled again once playback
                // completes or fails.
                mediaPlayer.setOnCompletionListener { view.isEnabled = true; it.release() }
            } catch (ex: Exception) {
                ex.printStackTrace()
                mediaPlayer.release()
                // Failures happen on the worker thread, so the re-enable is posted to the UI
                // thread.
                runOnUiThread { view.isEnabled = true }
            }
        }).start()
    }

    /**
     * Replays the question at the even index; it needs playbtn to have run, and it disables the
     * view the same way playbtn does.
     */
    fun repeat(view: View) {
        if(isOnline(this)){
            if(randomNum == -1) Toast.makeText(this,"Please play first",Toast.LENGTH_SHORT).show()
            else{
                if(isColmi){
                    view.isEnabled = false
                    getSpeech(Colmi.COLMI[randomNum],"it",view)
                }
                else{
                    view.isEnabled = false
                    getSpeech(Colmi.INDOVINELLI[randomNum],"it",view)
                }
            }
        }
        else Toast.makeText(this,"Make sure you are connected with internet", Toast.LENGTH_SHORT).show()
    }

    /**
     * Sharing takes two chained requests: the question audio, then the answer audio, which is
     * requested only after the first response arrives. Non-2xx responses, which give a null body,
     * and network failures end the chain without feedback.
     */
    fun shareAudios(view: View) {
        if(isOnline(this)){
            if(randomNum != -1){
                // num holds the index at tap time, so both requests in the chain use the same
                // question and answer pair.
                val num = randomNum
                if(isColmi){

                    val retrofit1 = Retrofit.Builder()
                        .baseUrl("https://api.base.url").build()
                    myRetrofitQ = retrofit1.create(MyRetrofitQ::class.java)
                    val call = myRetrofitQ.getAudio("https://translate.google.com/translate_tts?ie=UTF-8&q=${Uri.encode(Colmi.COLMI[num])}&tl=it&client=tw-ob")

                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            val body = response.body() ?: return

                            Log.i("msg", "onResponse: $body")
                            // bytes() reads the whole body into memory; the result is kept in the
                            // field because download receives only the answer bytes.
                            bytes = body.bytes()
                            val call = myRetrofitQ.getAudio("https://translate.google.com/translate_tts?ie=UTF-8&q=${Uri.encode(Colmi.COLMI[num + 1])}&tl=it&client=tw-ob")
                            call?.enqueue(object :Callback<ResponseBody>{
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    val body = response.body() ?: return
                                    download(body.bytes())
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                            })
                        }
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                    })
                }
                else{

                    // Same chain as above, but it reads from Colmi.INDOVINELLI.
                    val retrofit1 = Retrofit.Builder()
                        .baseUrl("https://api.base.url").build()
                    myRetrofitQ = retrofit1.create(MyRetrofitQ::class.java)
                    val call = myRetrofitQ.getAudio("https://translate.google.com/translate_tts?ie=UTF-8&q=${Uri.encode(Colmi.INDOVINELLI[num])}&tl=it&client=tw-ob")

                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            val body = response.body() ?: return

                            Log.i("msg", "onResponse: $body")
                            bytes = body.bytes()
                            val call = myRetrofitQ.getAudio("https://translate.google.com/translate_tts?ie=UTF-8&q=${Uri.encode(Colmi.INDOVINELLI[num + 1])}&tl=it&client=tw-ob")
                            call?.enqueue(object :Callback<ResponseBody>{
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    val body = response.body() ?: return
                                    download(body.bytes())
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                            })
                        }
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                    })
                }
            }
            else Toast.makeText(this,"please play audio first to share",Toast.LENGTH_SHORT).show()
        }
        else Toast.makeText(this,"Make sure internet is connected",Toast.LENGTH_SHORT).show()

    }

    /**
     * Retrofit delivers callbacks on Android's main thread, which is where this runs, so
     * startActivity can be called directly. The file names use isColmi and randomNum as they are
     * now: with isColmi true and randomNum 4, the prefixes are "file-Colmo-4-" and
     * "file-Risposta-Colmo-4-", and createTempFile adds unique characters before ".mp3".
     */
    fun download(answerBytes:ByteArray){
        try {
            val suffix = if(isColmi) "-Colmo-"+ randomNum +"-" else "-Indovinello-" + randomNum + "-"
            val tempFile = File.createTempFile("file$suffix", ".mp3", filesDir)
            var fos = FileOutputStream(tempFile)
            // This writes the question audio saved by the first callback. The answer audio comes
            // in through answerBytes.
            fos.write(bytes)
            fos.close()

            val answerFile = File.createTempFile("file-Risposta$suffix", ".mp3", filesDir)
            fos = FileOutputStream(answerFile)
            fos.write(answerBytes)
            fos.close()
            FileProvider.getUriForFile(this, authorities, tempFile)

            // Both content URIs go in one ACTION_SEND_MULTIPLE intent, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the files in filesDir.
            val uris: ArrayList<Uri?> = ArrayList()
            uris.add(FileProvider.getUriForFile(this, authorities, tempFile))
            uris.add(FileProvider.getUriForFile(this, authorities, answerFile))

            val share = Intent().putExtra(Intent.EXTRA_TITLE, "Reverse Video")
            share.action = Intent.ACTION_SEND_MULTIPLE
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.type = "audio/mp3"
            startActivity(Intent.createChooser(share, "Share..."))
        } catch (jj: Exception) {
            Log.i("msg", "SavePhotoTask: " + jj.localizedMessage)
        }

    }

    /**
     * It returns true only when the active network reports a cellular, Wi-Fi or Ethernet
     * transport. Other transports, or no active network, give false. It does not check that the
     * network actually reaches the internet.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager != null) {
            val capabilities = connectivityManager
                .getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                    return true
                }
            }
        }
        return false
    }
    private var mWakeLock: PowerManager.WakeLock? = null

    private var context: Context? = null
    companion object {
        /**
         * Log tag used by promptSpeechInput.
         */
        private const val TAG = "MainTag"
    }

    /**
     * The farewell fetch and playback run on getSpeech's own thread, so finish() is called without
     * waiting for them.
     */
    fun finishapp(view: View) {
        Saluto(intent.getStringExtra("name"),false)
        finish()
    }

    /**
     * Speaks the answer entry at randomNum + 1 from the list that isColmi selects, with the same
     * online check and view disabling as repeat.
     */
    fun answerplay(view: View) {
        if(isOnline(this)){
            if(randomNum == -1) Toast.makeText(this,"Please play first",Toast.LENGTH_SHORT).show()
            else{
                if(isColmi){
                    view.isEnabled = false
                    getSpeech(Colmi.COLMI[randomNum+1],"it",view)
                }
                else{
                    view.isEnabled = false
                    getSpeech(Colmi.INDOVINELLI[randomNum + 1],"it",view)
                }
            }
        }
        else Toast.makeText(this,"Make sure you are connected with internet", Toast.LENGTH_SHORT).show()
    }
}
