/*
 * Kinds of scanned document; OTHER has no parser here and yields null.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

enum class DocumentType {
    VEHICLE_REGISTRATION,
    DRIVER_LICENSE,
    VIN,
    OTHER
}
