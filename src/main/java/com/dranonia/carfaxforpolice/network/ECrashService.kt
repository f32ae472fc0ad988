/*
 * Declares the eCrash report calls, built by API.getECrashService against the eCrash base URL.
 * They cover listing reports by state and status, creating one, fetching, editing and saving its
 * details, loading dictionaries and checking the app for a state. Report bodies travel as raw
 * JsonObject, so their field layout is left to callers.
 */
package com.dranonia.carfaxforpolice.network

import com.dranonia.carfaxforpolice.ecrash.pojo.CrashData
import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ECrashService {

    @GET("reports")
    fun accidentReports(@Query("state") state: String, @Query("status") status: String): Call<List<CrashData>>

    @POST("reports")
    fun createNewReport(@Query("state") state: String, @Body formData: JsonObject): Call<NewReport>

    @GET("reports/{reportId}")
    fun getReportDetails(@Path("reportId") reportId: String): Call<JsonObject>

    /**
     * Callers pass an empty JsonObject as the POST body.
     */
    @POST("reports/{reportId}/startEditSession")
    fun startEditSession(@Path("reportId") reportId: String, @Body empty: JsonObject): Call<JsonObject>

    /**
     * The body comes first and reportId second here, the reverse of startEditSession.
     */
    @PUT("reports/{reportId}")
    fun putReportDetails(@Body formData: JsonObject, @Path("reportId") reportId: String): Call<JsonObject>

    /**
     * Each of the three values becomes its own path segment.
     */
    @GET("dictionary/{state}/{key}/{sortByColumn}")
    fun getDictionary(@Path("state") state: String, @Path("key") key: String, @Path("sortByColumn") sortByColumn: String): Call<List<DictionaryElement>>

    @GET("reports/validateMobileApp")
    fun validateMobileApp(@Query("state") state: String): Call<JsonElement>
}
