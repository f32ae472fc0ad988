/*
 * Starts an asynchronous fetch of one dictionary and fills it when the reply arrives. The request
 * uses the dictionary's state name, key string and sort column. On success the body goes to
 * setValues and the result is reported through the static listener. On failure the listener is
 * told first, then the base callback handling runs.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

import android.app.Activity;

import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement;
import com.dranonia.carfaxforpolice.network.API;

import java.util.List;

import retrofit2.Response;

public class DictionaryLoader {

    /**
     * Only one listener is shared by all loads, so the last one assigned receives every result.
     */
    public static OnDictionaryLoadedListener onDictionaryLoadedListener;

    public static void loadDictionary(final Activity activity, final BaseDictionary dictionary) {
        // Skips the call without notifying the listener when a load is already running or the
        // dictionary is disabled.
        if (!dictionary.isLoading && dictionary.isEnabled()) {
            // Set before enqueueing, so repeated calls made while waiting do nothing.
            dictionary.isLoading = true;
            API.getECrashService().getDictionary(dictionary.dictionaryState.name(), dictionary.dictionaryKey.getAsString(), dictionary.sortByColumn)
                    .enqueue(new ErrorHandlingCallback<List<DictionaryElement>>(activity, null) {
                        @Override
                        public void success(Response<List<DictionaryElement>> response) {
                            // Cleared before setValues, so a load can be retried even if filling
                            // the values throws.
                            dictionary.isLoading = false;
                            dictionary.setValues(response.body());

                            if (onDictionaryLoadedListener != null) {
                                // An empty reply is reported as a failure, although setValues has
                                // already run on it.
                                if (response.body().isEmpty()) {
                                    onDictionaryLoadedListener.onDictionaryLoadedFailure(dictionary.dictionaryKey);
                                } else {
                                    onDictionaryLoadedListener.onDictionaryLoadedSuccess(dictionary.dictionaryKey);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError<List<DictionaryElement>> error) {
                            dictionary.isLoading = false;
                            if (onDictionaryLoadedListener != null) {
                                onDictionaryLoadedListener.onDictionaryLoadedFailure(dictionary.dictionaryKey);
                            }
                            // Runs the base error handling after the listener has been told.
                            super.failure(error);
                        }
                    });
        }
    }

}
