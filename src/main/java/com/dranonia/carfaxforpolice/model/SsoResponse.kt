/*
 * Holds the connection name returned by the SSO email check.
 */
package com.dranonia.carfaxforpolice.model

data class SsoResponse(
    val connectionName: String
)
