// Stand-in for the Facebook SDK's AccessToken, which can't be had here: sign-in is not rebuilt,
// no one is signed in, so the current token is null.
package com.facebook

class AccessToken private constructor(val token: String, val isExpired: Boolean) {
    companion object {
        /**
         * Always null in this stub; the Facebook SDK returns the signed-in user's token.
         */
        fun getCurrentAccessToken(): AccessToken? = null
    }
}
