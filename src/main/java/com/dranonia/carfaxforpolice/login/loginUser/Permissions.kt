/*
 * Holds the user's feature permissions as mutable flags, and every flag starts false, so a
 * permission that is never set reads as denied.
 */
package com.dranonia.carfaxforpolice.login.loginUser

class Permissions {
    var viewPurchaseHistory = false
    var canUploadReports = false
    var orderCrashCards = false
    var searchReports = false
    var searchAllReports = false
    var agencyDashboard = false
    var investigativeTools = false
    var leads = false
    var ecrash = false
    var sendToState = false
    var dex = false
    var impersonation = false
    var tempPasswords = false
}
