/*
 * Contract for a screen that switches fragments by tag, shows or hides loading, and hides the
 * keyboard.
 */
package com.dranonia.carfaxforpolice.ecrash_base.base;

import android.os.Parcelable;

import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;

public interface BaseView {

    void showFragment(FragmentTag tag, Parcelable params, boolean addToBackStack, boolean animation);

    void showLoading(boolean show);

    void hideKeyboard();

}
