package com.dranonia.carfaxforpolice.utils.error.type

/**
 * A kind of scanner failure: message goes to the local log, eventType names the New Relic event
 * it is recorded under.
 */
class ScannerErrorType(val message: String, val eventType: String)
