/*
 * Path settings for a match request; matchOption drops any request whose path sets neither root
 * nor rootUnmatched.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model

class PathParams(
    val path: String?,
    val root: String? = null,
    val rootUnmatched: String? = null,
    val rootDefault: String? = null
)
