package com.dranonia.carfaxforpolice.utils

import android.annotation.SuppressLint

/**
 * This is a process-wide one-shot store: getExtra returns a value and removes it, so a second read
 * returns null.
 */
@SuppressLint("StaticFieldLeak")
class ExtendedDataHolder
/**
 * The constructor is private so that this class can be instantiated only internally.
 */
private constructor() {

    private val extras: MutableMap<String, Any?> = HashMap()

    companion object {

        /**
         * The single shared instance of this class.
         */
        val instance = ExtendedDataHolder()
    }

    /**
     * Put an object into the extras. It will be removed by calling `getExtra(String)`.
     * @param name a key that will be associated with the object
     * @param object an object that will be stored in the extras
     */
    fun putExtra(name: String, `object`: Any?) {
        extras[name] = `object`
    }

    /**
     * Return a value associated with the key and remove it from the extras.
     * If there is no object, `null` is returned.
     * @param name a key associated with an object that should be retrieved from the extras
     * @return an object from the extras
     */
    fun getExtra(name: String?): Any? {
        // A stored null and a missing key both return null, so use hasExtra to tell them apart
        // before reading.
        val obj = extras[name]
        extras.remove(name)
        return obj
    }

    /**
     * @param name a key associated with an object that should be searched in the extras
     * @return `true` if the key exists in the extras, `false` otherwise
     */
    fun hasExtra(name: String?): Boolean {
        return extras.containsKey(name)
    }

    fun clear() {
        extras.clear()
    }
}
