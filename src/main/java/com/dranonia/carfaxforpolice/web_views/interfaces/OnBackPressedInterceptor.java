/*
 * Declares one boolean callback whose implementer reports whether it intercepted a back press.
 */
package com.dranonia.carfaxforpolice.web_views.interfaces;

public interface OnBackPressedInterceptor {
    boolean interceptedOnBackPressed();
}
