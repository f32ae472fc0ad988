/*
 * Declares the Retrofit 2 calls against the CSI base URL, served by API.getCsiService with
 * PcaInterceptor adding auth headers. Each method returns a Call that the caller must execute or
 * enqueue, and paths are relative to the base URL.
 */
package com.dranonia.carfaxforpolice.network

import com.dranonia.carfaxforpolice.Auth0ClientData
import com.dranonia.carfaxforpolice.VhrUsage
import com.dranonia.carfaxforpolice.model.SsoResponse
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CsiService {

    /**
     * Callers pass an empty JsonObject, which Gson sends as {}.
     */
    @POST("logout")
    fun logout(@Body empty: JsonObject): Call<Any>

    /**
     * Fields are sent form-encoded in the body, not as JSON.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") username: String, @Field("password") password: String): Call<ResponseBody>

    @GET("sso/is-sso")
    fun isEmailSso(@Query("email") email: String): Call<SsoResponse>

    @GET("sso/auth0-client-data")
    fun getAuth0ClientData(): Call<Auth0ClientData>

    /**
     * The access token travels in the query string of the URL.
     */
    @GET("sso/access-token-exchange")
    fun accessTokenExchange(@Query("accessToken") accessToken: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("forgotPassword")
    fun resetPassword(@Field("email") email: String): Call<Any>

    @GET("quickvin/quickvin")
    fun quickVin(@Query("state") state: String, @Query("plate") plate: String): Call<List<Vin>>

    @GET("quickvin/quickplate")
    fun quickVinPlate(@Query("vin") vin: String, @Query("state") state: String): Call<List<Vin>>

    @GET("vhr/quickvin")
    fun quickVinVHR(@Query("state") state: String, @Query("plate") plate: String): Call<List<Vin>>

    /**
     * The response is typed Any, so Gson yields maps and lists rather than a model.
     */
    @GET("vhr/{vin}")
    fun vhr(@Path("vin") vin: String): Call<Any>


    @GET("vhr/history")
    fun vhrHistory(@Query("fromDate") fromDate: String): Call<List<VhrUsage>>

    @GET("user/permissions")
    fun getUserPermissions(): Call<ResponseBody>
}
