/*
 * Holds one optional Long, validFrom, which stays null until assigned.
 */
package com.dranonia.carfaxforpolice.login.loginUser

class SendToState {
    var validFrom: Long? = null
}
