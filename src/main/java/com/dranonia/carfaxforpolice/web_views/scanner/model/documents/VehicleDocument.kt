/*
 * Abstract base for vehicle documents. Subclasses must supply these non-null vehicle and plate
 * strings and inherit the Parcelable contract through BaseDocument, alongside NewRelicLoggable.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

import com.dranonia.carfaxforpolice.utils.new_relic.NewRelicLoggable

abstract class VehicleDocument : BaseDocument, NewRelicLoggable {
    abstract var state: String
    abstract var plateState: String
    abstract var plateNumber: String
    abstract var year: String
    abstract var make: String
    abstract var model: String
    abstract var color: String
    abstract var vin: String
    abstract var bodyStyle: String
}
