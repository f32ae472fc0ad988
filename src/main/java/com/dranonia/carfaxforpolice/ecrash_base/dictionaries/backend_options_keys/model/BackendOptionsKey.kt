/*
 * Gives an options key its descriptor; the storage reads data.key when building requests.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model

interface BackendOptionsKey {

    val data: BackendOptionsKeysStruct

}
