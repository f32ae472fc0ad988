package com.dranonia.carfaxforpolice.ecrash.ui.report

class StateDropdownValuesHelper {
    companion object {
        /**
         * build State values array where selected state is first,
         * followed by the remaining values
         */
        fun getStateDropdownValuesInCorrectOrder(userState: String, values: List<String>): Array<Any> {
            // userState is always first, even when absent from values, e.g. "LA", [TX, LA, AL]
            // gives [LA, TX, AL].
            return (listOf(userState) + values.filter { it != userState }).toTypedArray()
        }
    }
}
