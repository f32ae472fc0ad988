/*
 * Base fragment that connects a SwipeRefreshLayout to refreshData, which subclasses implement to
 * reload their content.
 */
package com.dranonia.carfaxforpolice.ecrash_base.base;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.utils.Utils;

public abstract class SwipeRefreshBaseFragment extends BaseFragment {

    protected void initSwipeRefreshLayout(final SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // With no network it shows the no-internet dialog and stops the spinner here, since
            // refreshData is not called to do it.
            if (!Utils.isNetworkAvailable(getActivity())) {
                NoInternetDialog.getDialog().showDialog(getActivity(), false);
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            // When the fragment is not visible, refreshData is skipped and the spinner state is
            // left unchanged.
            if (isVisible()) {
                refreshData();
            }
        });
    }

    protected abstract void refreshData();
}
