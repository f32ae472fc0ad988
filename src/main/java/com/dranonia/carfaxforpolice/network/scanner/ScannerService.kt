/*
 * Retrofit endpoint that returns the scanner frontend page body as a String.
 */
package com.dranonia.carfaxforpolice.network.scanner

import retrofit2.Call
import retrofit2.http.GET

interface ScannerService {

    @GET("cfp/scannerfrontend")
    fun scannerFrontend(): Call<String>

}
