package com.dranonia.carfaxforpolice.login.loginUser

import java.util.Date

/**
 * The login reply, filled by Gson. userId 0 marks invalid user data; roleLastChangedAt is required
 * for SSO logins.
 */
class LoginUser {
    var userId = 0
    var authToken: String? = null
    var oktaMigrationNeeded = false
    var roleLastChangedAt: Date? = null
    var countryCode: String? = null
    var state: String? = null
    var permissions: Permissions? = null
    var agency: Agency? = null
}
