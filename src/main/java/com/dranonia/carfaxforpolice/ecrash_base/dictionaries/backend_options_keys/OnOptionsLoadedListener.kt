/*
 * Callback that reports whether loading the options succeeded.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys

interface OnOptionsLoadedListener {
    fun onOptionsLoaded(success: Boolean)
}
