/*
 * Declares a single callback that passes an implementer a token string to replace.
 */
package com.dranonia.carfaxforpolice.web_views.vhr;

public interface VHRListener {
    void replaceToken(String token);
}
