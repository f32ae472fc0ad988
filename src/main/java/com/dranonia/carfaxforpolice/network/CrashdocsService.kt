package com.dranonia.carfaxforpolice.network

import com.dranonia.carfaxforpolice.login.loginUser.LoginUser
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin
import retrofit.Callback
import retrofit.http.Field
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.POST
import retrofit.http.Query

/**
 * Retrofit 1 form of CsiService's login and quick VIN calls, used by the older screens. Results
 * arrive through the callback.
 */
@JvmSuppressWildcards
interface CrashdocsService {

    @FormUrlEncoded
    @POST("/login")
    fun login(@Field("username") username: String, @Field("password") password: String, callback: Callback<LoginUser>)

    @GET("/quickvin/quickvin")
    fun quickVin(@Query("state") state: String, @Query("plate") plate: String, callback: Callback<List<Vin>>)

    /**
     * A null state leaves the parameter out.
     */
    @GET("/quickvin/quickplate")
    fun quickVinPlate(@Query("vin") vin: String, @Query("state") state: String?, callback: Callback<List<Vin>>)
}
