/*
 * Sends custom analytics events to New Relic: every function records an event of type "CfpMobile"
 * with a fixed event name and passes the caller's attribute map through unchanged, so callers only
 * pick which event fits.
 */
package com.dranonia.carfaxforpolice.utils.new_relic

import com.newrelic.agent.android.NewRelic

object CfpNewRelic {

    fun recordWebParseException(attributes: Map<String, Any?>) {
        NewRelic.recordCustomEvent("CfpMobile", "PARSE_MESSAGE_FROM_WEB_EXCEPTION", attributes)
    }

    fun recordVinNotAvailable(attributes: Map<String, Any?>) {
        NewRelic.recordCustomEvent("CfpMobile", "VIN_NOT_AVAILABLE", attributes)
    }

    fun recordTokenUpdateException(attributes: Map<String, Any?>) {
        NewRelic.recordCustomEvent("CfpMobile", "TOKEN_UPDATE_EXCEPTION", attributes)
    }

    fun recordBackendOptionsParsingError(attributes: Map<String, Any?>) {
        NewRelic.recordCustomEvent("CfpMobile", "BACKEND_OPTIONS_PARSING_ERROR", attributes)
    }

    fun recordCameraErrorOnDamagePhoto(attributes: Map<String, Any?>) {
        // The recorded event name is CAMERA_PHOTO_LOCATION_ERROR, so queries must use that name
        // rather than one matching this function.
        NewRelic.recordCustomEvent("CfpMobile", "CAMERA_PHOTO_LOCATION_ERROR", attributes)
    }

    fun recordUpdatedAppUserError(attributes: Map<String, Any?>) {
        NewRelic.recordCustomEvent("CfpMobile", "USER_UPDATE_EXCEPTION", attributes)
    }

}
