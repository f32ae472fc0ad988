/*
 * Loads state-specific dropdown options from the dictionaries backend and matches free-text values
 * to those options. fetchOptionsFromBackend asks for the option keys of the agency's state and
 * stores the reply in options. It then notifies each registered listener once, on the main thread.
 * matchOption sends its request the same way but waits on a latch for the answer, so it returns
 * the result directly instead of through listeners.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys

import android.os.Handler
import android.os.Looper
import com.dranonia.carfaxforpolice.ErrorHandlingCallback
import com.dranonia.carfaxforpolice.RetrofitError
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.MatchingValueParams
import com.dranonia.carfaxforpolice.network.API
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object StateSpecificOptionsStorage {
    private const val KEYS_SEPARATOR = ","

    /**
     * Holds the last successful response body; a failed fetch leaves the previous value in place.
     */
    var options: JsonObject? = null

    /**
     * Prevents overlapping fetches: it is set before the request is enqueued and cleared in both
     * the success and failure callbacks.
     */
    var isLoading = false

    private var listeners = mutableListOf<OnOptionsLoadedListener>()

    /**
     * Returns without a request, and without calling listeners, when a fetch is already running or
     * the state has no required keys.
     */
    fun fetchOptionsFromBackend() {
        if (isLoading) {
            return
        }
        val requiredKeys = getRequiredKeys() ?: return
        isLoading = true

        // Keys go out as one comma-joined string, so ["a", "b"] is sent as "a,b".
        API.eCrashDictionariesService!!.getOptions(requiredKeys.joinToString(KEYS_SEPARATOR))
            .enqueue(object : ErrorHandlingCallback<JsonObject>(null, null) {
                override fun success(response: Response<JsonObject>?) {
                    isLoading = false
                    options = response!!.body()

                    executeCallback(true)
                }

                override fun failure(error: RetrofitError<JsonObject>) {
                    isLoading = false
                    executeCallback(false)
                }
            })
    }

    fun executeCallback(result: Boolean) {
        // The dictionary service answers on its own thread; listeners update views, so they run on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            // Swapping in a fresh list before notifying makes every listener one-shot; a listener
            // added during notification waits for the next fetch result.
            val notified = listeners
            listeners = mutableListOf()
            notified.forEach { it.onOptionsLoaded(result) }
        }
    }

    fun addListener(listener: OnOptionsLoadedListener) {
        listeners.add(listener)
    }

    private fun getRequiredKeys(): List<String>? {
        // Only "LA" has a key set; every other state yields null, so fetchOptionsFromBackend skips
        // the request.
        return if (Settings.getInstance().agencyState == "LA") {
            LABackendOptionsKey.values().map { it.data.key }
        } else {
            null
        }
    }

    // Blocks the calling thread until the backend answers or the timeout elapses
    fun matchOption(params: List<MatchingValueParams>): JsonObject? {
        // Keeps params whose match is not blank and whose path is absent or sets root or
        // rootUnmatched; a match of "  ", or a path with only rootDefault, is dropped.
        val paramsToSend = params.filter { !it.match.isNullOrBlank() && (it.path == null || it.path.rootUnmatched != null || it.path.root != null) }
        val countDownLatch = CountDownLatch(1)

        val state = Settings.getInstance().agencyState

        // Returning here means no request is sent and nothing waits on the latch.
        if (paramsToSend.isEmpty()) {
            return null
        }

        val requestParams = Gson().toJsonTree(paramsToSend).asJsonArray
        var response: JsonObject? = null

        API.eCrashDictionariesService
            ?.matchStringValueToOption(requestParams, state)!!
            .enqueue(object : ErrorHandlingCallback<JsonObject>(null, null) {
                override fun success(result: Response<JsonObject>?) {
                    response = result!!.body()
                    countDownLatch.countDown()
                }

                override fun failure(error: RetrofitError<JsonObject>) {
                    countDownLatch.countDown()
                }
            })

        // Failure also counts down, so an error returns null at once; with no answer at all, the
        // method returns null after 30 seconds.
        countDownLatch.await(MATCH_OPTIONS_TIMEOUT, TimeUnit.SECONDS)
        return response
    }

    private const val MATCH_OPTIONS_TIMEOUT = 30L
}
