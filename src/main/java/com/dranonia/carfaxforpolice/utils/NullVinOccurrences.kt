package com.dranonia.carfaxforpolice.utils

/**
 * Places in the app where a null VIN can occur.
 */
enum class NullVinOccurrences {
    PLATE_STATE_SEARCH,
    VHR_HISTORY_SELECT,
    MULTIPLE_VINS_CHOICE,
}
