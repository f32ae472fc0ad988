/*
 * One value-to-option match request; matchOption sends it only when match is not blank and the
 * path check passes.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model

class MatchingValueParams(
    val match: String?,
    val default: String?,
    val dictionaryKey: String?,
    val path: PathParams? = null,
    val resultKey: String? = null
)
