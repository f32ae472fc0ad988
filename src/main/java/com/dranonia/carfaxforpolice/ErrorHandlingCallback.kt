/*
 * Adapts both Retrofit 2 and Retrofit 1 callbacks to one error path. Every failure becomes a
 * RetrofitError and passes through failure, which picks an HTTP, network or other handler. HTTP
 * handling parses the error body as BackendMessageResponse. From that it chooses a
 * backend-described dialog, a relogin prompt, an update prompt or a generic AlertDialogFragment,
 * all shown under one fragment tag. The base failure methods show nothing while a PausableActivity
 * reports itself paused.
 */
package com.dranonia.carfaxforpolice

import android.app.Activity

import com.dranonia.carfaxforpolice.RetrofitError.Kind
import com.dranonia.carfaxforpolice.login.ReloginDialogFragment
import com.dranonia.carfaxforpolice.network.response.BackendMessageResponse
import com.google.gson.Gson
import okhttp3.ResponseBody.Companion.toResponseBody

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Routes Retrofit outcomes: 2xx responses go to success, all others to an error dialog.
 * defaultMessageId supplies the text when the error body has none. The older screens use it as a
 * Retrofit 1 callback: success(T, Response) and failure(retrofit.RetrofitError), routed to the same
 * dialogs.
 */
abstract class ErrorHandlingCallback<T> @JvmOverloads protected constructor(private val activity: Activity? = null, private val defaultMessageId: Int? = null) : Callback<T>, retrofit.Callback<T> {
    /**
     * isSuccessful covers 2xx only; any other code, 3xx included, becomes an HTTP error carrying
     * the response and its status.
     */
    final override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            success(response)
        } else {
            failure(RetrofitError(Kind.HTTP, response, response.code()))
        }
    }

    /**
     * A paused activity drops the error. An IOException marks a network failure; anything else is
     * Other.
     */
    final override fun onFailure(call: Call<T>, t: Throwable) {
        if (activity is PausableActivity && activity.isPaused) {
            return
        }

        if (t is IOException) {
            failure(RetrofitError(Kind.Network, t = t))
        } else {
            failure(RetrofitError(Kind.Other, t = t))
        }
    }

    open fun success(response: Response<T>?) {}

    override fun success(t: T, response: retrofit.client.Response?) {}

    /**
     * Converts Retrofit 1 errors. An HTTP status above 399 rebuilds a Retrofit 2 error Response
     * from the body bytes, so handleHttpError can read errorBody the same way. For example, a 500
     * with JSON keeps its body, while an HTTP 3xx or a missing response becomes Other.
     */
    override fun failure(error: retrofit.RetrofitError) {
        val response = error.response
        if (error.kind == retrofit.RetrofitError.Kind.HTTP && response != null && response.status > 399) {
            // A missing body becomes an empty one, so getResponseBody later reads an empty string.
            val body = (response.body?.`in`()?.readBytes() ?: ByteArray(0)).toResponseBody()
            failure(RetrofitError(Kind.HTTP, Response.error<T>(response.status, body), response.status))
        } else if (error.kind == retrofit.RetrofitError.Kind.NETWORK) {
            failure(RetrofitError(Kind.Network, t = error))
        } else {
            failure(RetrofitError(Kind.Other, t = error))
        }
    }

    open fun failure(error: RetrofitError<T>) {
        if (activity is PausableActivity && activity.isPaused) return
        when (error.kind) {
            Kind.HTTP -> handleHttpError(error, null)
            Kind.Network -> handleNetworkError(null)
            else -> handleOtherError(null)
        }
    }

    /**
     * Same routing as failure(error), but modalClose is passed on to the backend-described and
     * generic dialogs.
     */
    open fun failure(error: RetrofitError<T>, modalClose: OnModalClose) {
        if (activity is PausableActivity && activity.isPaused) return
        when (error.kind) {
            Kind.HTTP -> handleHttpError(error, modalClose)
            Kind.Network -> handleNetworkError(modalClose)
            else -> handleOtherError(modalClose)
        }
    }

    /**
     * Reads the error body string once and parses it; Gson parse errors are RuntimeExceptions and
     * yield null, as does a missing body.
     */
    private fun getResponseBody(error: RetrofitError<*>): BackendMessageResponse? {
        return try {
            val body = error.response?.errorBody()?.string()
            if (body != null) {
                val gson = Gson()
                return gson.fromJson(body, BackendMessageResponse::class.java)
            }
            return null
        } catch (runtimeException: RuntimeException) {
            null
        }
    }

    private fun <T> handleHttpError(error: RetrofitError<T>, onModalClose: OnModalClose?) {
        var message: String? = null
        val fragmentManager = activity?.fragmentManager
        // status is set by every HTTP error this class builds.
        val status = error.status!!
        val bodyObject = getResponseBody(error)

        // A custom backend body takes precedence over the status cases below. For example, a 401
        // with a custom body shows its own dialog rather than the relogin prompt.
        if (status > 399 && bodyObject != null && bodyObject.isCustom()) {
            val myDialogFragment = DynamicDialogFragment.newInstance(bodyObject, onModalClose)
            myDialogFragment.show(fragmentManager, ERROR_DIALOG_TAG)
            return
        } else if (bodyObject?.errorMessage != null) {
            message = bodyObject.errorMessage
        } else if (bodyObject?.error != null) {
            message = bodyObject.error
        } else {
            // With defaultMessageId null, the !! throws and the catch falls back to the
            // unexpected-error text. For example, a 500 with no body and no default id shows that
            // text.
            try {
                message = activity?.getString(defaultMessageId!!)
            } catch (e: Exception) {
                if (activity != null) {
                    message = activity.getString(R.string.unexpected_error_message)
                }
            }
        }

        // 401 asks the user to log in again and ignores the message. 403 with the upgrade flag
        // prompts an update. 404 always shows the unexpected-error text. Any other status, 3xx
        // included, shows the chosen message.
        when (status) {
            401 -> ReloginDialogFragment().show(fragmentManager, ERROR_DIALOG_TAG)
            403 -> if (bodyObject?.isUpgradeAppRequired == true) {
                val myDialogFragment = UpdateAppDialogFragment.newInstance(message)
                myDialogFragment.show(fragmentManager, ERROR_DIALOG_TAG)
            } else {
                showGenericDialogFragment(R.string.server_error, message, onModalClose)
            }
            404 -> showGenericDialogFragment(R.string.server_error, R.string.unexpected_error_message, onModalClose)
            else -> showGenericDialogFragment(R.string.server_error, message, onModalClose)
        }
    }

    private fun handleNetworkError(onModalClose: OnModalClose?) {
        showGenericDialogFragment(R.string.network_error, R.string.network_error_message, onModalClose)
    }

    private fun handleOtherError(onModalClose: OnModalClose?) {
        showGenericDialogFragment(R.string.error, R.string.unexpected_error_message, onModalClose)
    }

    private fun showGenericDialogFragment(titleId: Int, messageId: Int, onModalClose: OnModalClose?) {
        showGenericDialogFragment(titleId, activity?.getString(messageId), onModalClose)
    }

    /**
     * Exceptions from show are swallowed, so a dialog that cannot be shown is simply skipped.
     */
    private fun showGenericDialogFragment(titleId: Int, message: String?, onModalClose: OnModalClose?) {
        val genericDialogFragment = AlertDialogFragment.newInstance(activity?.getString(titleId), message, onModalClose)
        try {
            genericDialogFragment.show(activity?.fragmentManager, ERROR_DIALOG_TAG)
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * One tag is shared by every error dialog shown here.
         */
        private const val ERROR_DIALOG_TAG = "errorDialog"
    }
}
