/*
 * Receives the key of a dictionary when DictionaryLoader finishes, with separate calls for success
 * and failure.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

public interface OnDictionaryLoadedListener {
    void onDictionaryLoadedSuccess(DictionaryKey dictionaryKey);
    void onDictionaryLoadedFailure(DictionaryKey dictionaryKey);
}
