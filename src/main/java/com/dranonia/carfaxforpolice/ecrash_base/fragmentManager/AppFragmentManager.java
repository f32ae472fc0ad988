/*
 * Wraps the activity's support fragment manager: showFragment replaces a container's content with
 * the factory's fragment. Both clear methods pop back stack entries by the tag names showFragment
 * gave them.
 */
package com.dranonia.carfaxforpolice.ecrash_base.fragmentManager;

import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.factory.FragmentFactory;

/**
 * Puts the fragments FragmentFactory builds into the activity's containers, naming each back stack
 * entry after its tag.
 */
public class AppFragmentManager {
    private final AppCompatActivity activity;

    public AppFragmentManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void showFragment(int containerId, FragmentTag tag, Parcelable params, boolean addToBackStack, boolean animate) {
        Fragment fragment = FragmentFactory.getFragment(tag, params);
        // A tag the factory does not build leaves the screen unchanged.
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            // The four animations cover enter and exit, and their reverse when the entry is
            // popped.
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        }
        transaction.replace(containerId, fragment, tag.name());
        if (addToBackStack) {
            transaction.addToBackStack(tag.name());
        }
        transaction.commit();
    }

    public void clearBackStack() {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void clearBackStackUptoFrag(FragmentTag tag) {
        // Flag 0 keeps the newest entry with this name and pops those above it; an unknown name
        // pops nothing.
        activity.getSupportFragmentManager().popBackStack(tag.name(), 0);
    }
}
