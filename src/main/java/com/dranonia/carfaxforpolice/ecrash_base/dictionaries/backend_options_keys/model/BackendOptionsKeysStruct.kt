/*
 * Pairs a backend request key with its value type and an optional sub-dictionary path.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model

class BackendOptionsKeysStruct(
    val key: String,
    val type: BackendOptionsKeysType,
    val subDictionaryPath: String? = null
)
