/*
 * Subclasses supply the layout id, tag, title and initView. The base inflates the layout and runs
 * initView each time a view is created. It also records pause state, frees the DictionaryLoader
 * listener slot along with the view, and forwards navigation and loading requests to a host that
 * implements OnFragmentInteractionListener.
 */
package com.dranonia.carfaxforpolice.ecrash_base.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryLoader;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.utils.ExtendedDataHolder;
import com.dranonia.carfaxforpolice.utils.Utils;

import java.util.List;

/**
 * Inflates getResourceID(), runs initView() once the view exists and hands navigation to the host
 * activity.
 */
public abstract class BaseFragment extends Fragment implements BaseView {
    private boolean isPaused;

    protected abstract int getResourceID();

    protected abstract String getFragmentTag();

    protected abstract void initView();

    public abstract void setTitle();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment manager attaches the returned view to the container, so it is not attached
        // here.
        return inflater.inflate(getResourceID(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super and once per view, so initView runs again when the fragment returns
        // from the back stack with a new view.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * A form that took the dictionary listener slot gives it up with its view, unless a newer form
     * took it already; the form registers again when its view is created anew.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DictionaryLoader.onDictionaryLoadedListener == this) {
            DictionaryLoader.onDictionaryLoadedListener = null;
        }
    }

    @Override
    public void showFragment(FragmentTag tag, Parcelable params, boolean addToBackStack, boolean animation) {
        // Nothing happens when the host lacks the listener or the fragment is detached, since a
        // null activity fails the instanceof check.
        if (getActivity() instanceof OnFragmentInteractionListener)
            ((OnFragmentInteractionListener) getActivity()).showFragment(tag, params, addToBackStack, animation);
    }

    @Override
    public void showLoading(boolean show) {
        if (getActivity() instanceof OnFragmentInteractionListener)
            ((OnFragmentInteractionListener) getActivity()).showLoading(show);
    }

    @Override
    public void hideKeyboard() {
        Utils.makeKeyboardInvisible(getActivity());
    }

    /**
     * Lists the fields a scan filled in: the R.string ids stored under extraKey in
     * ExtendedDataHolder, or else the given ones.
     */
    @SuppressWarnings("unchecked")
    protected void showFetchedFieldsDialog(String extraKey, List<Integer> fieldNameIds) {
        if (extraKey != null) {
            // With a key, the stored value replaces the argument even when absent, so the given
            // ids are used only when extraKey is null.
            fieldNameIds = (List<Integer>) ExtendedDataHolder.Companion.getInstance().getExtra(extraKey);
        }
        // No ids, an empty list or a detached fragment shows no dialog.
        if (fieldNameIds == null || fieldNameIds.isEmpty() || getContext() == null) {
            return;
        }
        // The message is the check_fields_message text followed by one field name per line, in
        // list order.
        StringBuilder fields = new StringBuilder(getString(R.string.check_fields_message));
        for (Integer fieldNameId : fieldNameIds) {
            fields.append("\n").append(getString(fieldNameId));
        }
        // The null button listener lets OK simply dismiss the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.check_fields)
                .setMessage(fields.toString())
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
