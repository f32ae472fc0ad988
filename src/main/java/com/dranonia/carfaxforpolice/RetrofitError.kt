package com.dranonia.carfaxforpolice

import retrofit2.Response

/**
 * In ErrorHandlingCallback, HTTP errors carry response and status, while Network and Other errors
 * carry t.
 */
class RetrofitError<T>(val kind: Kind, val response: Response<T>? = null, val status: Int? = null, val t: Throwable? = null) {
    enum class Kind {
        /** A non-successful HTTP status code was received from the server. */
        HTTP,
        /** An [IOException] occurred while communicating to the server. */
        Network,
        /** Any other failure while executing a request. */
        Other
    }
}
