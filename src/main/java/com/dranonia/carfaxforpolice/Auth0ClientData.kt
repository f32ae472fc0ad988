/*
 * Holds the client id and domain, mapped from JSON by Gson field names.
 */
package com.dranonia.carfaxforpolice

import com.google.gson.annotations.SerializedName

class Auth0ClientData(
    @SerializedName("clientId")
    val clientId: String,

    @SerializedName("domain")
    val domain: String
)
