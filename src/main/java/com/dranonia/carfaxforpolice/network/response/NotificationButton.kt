/*
 * One alert button: an optional url and label, plus a neutral flag.
 */
package com.dranonia.carfaxforpolice.network.response

class NotificationButton(
    val url: String? = null,
    val label: String? = null,
    val neutral: Boolean = false
)
