/*
 * A Retrofit interface: the @Url argument overrides the base URL, and the body comes back
 * unparsed.
 */
package com.solranex

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/** Fetches the speech audio at the full URL it is given. */
interface MyRetrofitQ {
    @GET
    fun getAudio(@Url url: String): Call<ResponseBody>
}
