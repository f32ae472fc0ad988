/*
 * Host-side contract for fragments: switching fragments by tag, loading state, keyboard, and back
 * stack clearing.
 */
package com.dranonia.carfaxforpolice.ecrash_base.base;

import android.os.Parcelable;

import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;

public interface OnFragmentInteractionListener {

    void showFragment(FragmentTag tag, Parcelable params, boolean addToBackStack, boolean animation);

    /**
     * Same as the four-argument form, but takes the id of the container view that receives the
     * fragment.
     */
    void showFragment(int containerView, FragmentTag tag, Parcelable params, boolean addToBackStack, boolean animation);

    void showLoading(boolean show);

    void hideKeyboard();

    void clearBackStack();

    /**
     * Clears entries back to the fragment with the given tag.
     */
    void clearBackStackUptoFrag(FragmentTag tag);
}
