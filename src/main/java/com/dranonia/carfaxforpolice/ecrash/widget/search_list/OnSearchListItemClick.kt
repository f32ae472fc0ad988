/*
 * Single-method callback that receives the chosen search-list option, which may be null.
 */
package com.dranonia.carfaxforpolice.ecrash.widget.search_list

fun interface OnSearchListItemClick {
    fun onItemClick(option: String?)
}
