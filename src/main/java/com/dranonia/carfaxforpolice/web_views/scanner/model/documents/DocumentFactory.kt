/*
 * Turns an arbitrary scanned document object into a typed document. It converts the input to a
 * JSON tree once, parses that tree into Document to learn its type, and then parses the same tree
 * into the matching class. An unknown or missing type yields null.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

import com.dranonia.carfaxforpolice.web_views.scanner.model.GsonParser

object DocumentFactory {

    fun parse(document: Any?): BaseDocument? {
        return try {
            // Read only the document type first, then parse the same tree into the matching class.
            val element = GsonParser.instance.toJsonTree(document)
            val vehicleDocument = GsonParser.instance.fromJson(element, Document::class.java)
            when (vehicleDocument.documentType) {
                DocumentType.VEHICLE_REGISTRATION -> GsonParser.instance.fromJson(element, VehicleRegistration::class.java)
                DocumentType.DRIVER_LICENSE -> GsonParser.instance.fromJson(element, DriverLicense::class.java)
                DocumentType.VIN -> GsonParser.instance.fromJson(element, Vin::class.java)
                else -> null
            }
        } catch (e: Exception) {
            // Every exception is swallowed, so callers cannot tell malformed input from an
            // unsupported type.
            null
        }
    }
}
