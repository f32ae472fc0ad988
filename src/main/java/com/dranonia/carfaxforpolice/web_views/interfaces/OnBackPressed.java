package com.dranonia.carfaxforpolice.web_views.interfaces;

/**
 * A screen part that may consume Back; the host hands Back to it through
 * {@link OnBackPressedInterceptor#interceptedOnBackPressed()}.
 */
public interface OnBackPressed extends OnBackPressedInterceptor {
    /**
     * Returns true when the back press was consumed.
     */
    boolean onBackPressed();

    @Override
    default boolean interceptedOnBackPressed() {
        return onBackPressed();
    }
}
