// Stand-in for Firebase Auth's FacebookAuthProvider, which can't be had here: sign-in is not
// rebuilt, and the credential is the Facebook token itself.
package com.google.firebase.auth

object FacebookAuthProvider {
    /**
     * Returns the token string itself; Firebase returns an AuthCredential object.
     */
    fun getCredential(accessToken: String): String = accessToken
}
