/*
 * Only Gson reflection fills these fields, since the setters are private; value holds whatever
 * JSON type the page sent.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model

import com.dranonia.carfaxforpolice.web_views.interfaces.WebMessage

class ScannerWebMessage : WebMessage {
    var type: ScannerWebMessageType? = null
        private set

    var value: Any? = null
        private set
}
