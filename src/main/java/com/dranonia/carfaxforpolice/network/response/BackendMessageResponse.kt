/*
 * Holds a backend error payload, and isCustom reports whether any field used by a custom alert is
 * set.
 */
package com.dranonia.carfaxforpolice.network.response

class BackendMessageResponse(
    var errorMessage: String? = null,
    var error: String? = null,
    var isUpgradeAppRequired: Boolean? = null,
    var critical: Boolean? = null,
    var errorTitle: String? = null,
    var customCloseLabel: String? = null,
    var buttons: List<NotificationButton>? = null
) {

    /**
     * Checks whether the response carries any content for a custom error alert.
     */
    fun isCustom(): Boolean {
        // The error and isUpgradeAppRequired fields are not checked, and critical counts once set,
        // even to false.
        return errorTitle.isNullOrEmpty().not() || errorMessage.isNullOrEmpty().not() || customCloseLabel.isNullOrEmpty().not() || critical != null || buttons.isNullOrEmpty().not()
    }
}
