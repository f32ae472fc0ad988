/*
 * Declares the two dictionary endpoints of the eCrash base URL, served by
 * API.eCrashDictionariesService, whose callbacks run on its own single thread.
 */
package com.dranonia.carfaxforpolice.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ECrashDictionaryService {
    @POST("dictionary/{state}/match")
    fun matchStringValueToOption(@Body matchParams: JsonArray, @Path("state") state: String): Call<JsonObject>

    @GET("dictionary/options")
    fun getOptions(@Query("keys") keys: String): Call<JsonObject>
}
