/*
 * Mutable agency record whose text fields start null and whose flags start false.
 */
package com.dranonia.carfaxforpolice.login.loginUser

class Agency {
    var name: String? = null

    var ori: String? = null

    var ncic: String? = null
    var isDemo = false

    var phoneNumber: String? = null
    var isECommerce = false
    var sendToState: SendToState? = null
}
