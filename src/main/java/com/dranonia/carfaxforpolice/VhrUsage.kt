/*
 * Holds one usage record with a vin, year, make, model and timestamp, all nullable, for logging as
 * a NewRelicLoggable.
 */
package com.dranonia.carfaxforpolice

import com.dranonia.carfaxforpolice.utils.new_relic.NewRelicLoggable
import com.google.gson.annotations.Expose
import java.util.Date

class VhrUsage : NewRelicLoggable {
    @Expose
    var vin: String?
    @Expose
    var year: Int?
    @Expose
    var make: String?
    @Expose
    var model: String?

    var timestamp: Date?

    constructor(vin: String?, year: Int?, make: String?, model: String?, timestamp: Date?) {
        this.vin = vin
        this.year = year
        this.make = make
        this.model = model
        this.timestamp = timestamp
    }
}
