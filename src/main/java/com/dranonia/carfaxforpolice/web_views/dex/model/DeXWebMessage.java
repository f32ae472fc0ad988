package com.dranonia.carfaxforpolice.web_views.dex.model;

import com.dranonia.carfaxforpolice.web_views.interfaces.WebMessage;

/**
 * Read-only holder of a message type, a data string and a URL; nothing in the class assigns them.
 */
public class DeXWebMessage implements WebMessage {
    private DeXWebMessageType type;
    private String data;
    private String url;

    public DeXWebMessageType getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }
}
