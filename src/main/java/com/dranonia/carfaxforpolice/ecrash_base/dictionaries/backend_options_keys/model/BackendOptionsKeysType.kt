/*
 * Kinds of value a backend options key can hold, set on each key descriptor.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model

enum class BackendOptionsKeysType {
    KEY_VALUE, STRING, KEY_VALUE_ORIGINAL_VALUE
}
