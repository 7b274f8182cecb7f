// Stand-in for the Google Mobile Ads SDK, which can't be had here: no network and no ads, only
// the members that MainActivity calls. An ad counts as loaded once loadAd is called.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

open class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // Loaded at once, with no listener call. The real SDK loads over the network
        // asynchronously and reports success or failure through its AdListener.
        isLoaded = true
    }

    /** Nothing is shown; the ad is closed at once. */
    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}
