/*
 * Base activity that places the subclass layout inside a shared coordinator container, builds an
 * AppFragmentManager and forwards fragment navigation calls to it. It tracks whether it is paused
 * and holds at most one deferred Runnable, which the next onResume runs once. Subclasses supply
 * the layout id, the fragment container id and initView, which onCreate calls last.
 */
package com.dranonia.carfaxforpolice.ecrash_base.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dranonia.carfaxforpolice.PausableActivity;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.fragmentManager.AppFragmentManager;
import com.dranonia.carfaxforpolice.utils.Utils;

public abstract class BaseActivity extends AppCompatActivity implements OnFragmentInteractionListener, PausableActivity {
    private static final String PROGRESS_TAG = "progress_dialog";
    CoordinatorLayout baseContainerView;
    public ActionBar actionBar;
    private boolean isPaused;
    /**
     * An answer that arrived while paused. The next onResume handles it.
     */
    private Runnable resultAfterPause;

    private AppFragmentManager appFragmentManager;

    protected abstract int getResourceId();

    protected abstract int getMainFragmentContainerId();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_layout);
        baseContainerView = findViewById(R.id.base_container_view);

        // A layout id of 0 adds no content view, leaving only the base layout.
        if (getResourceId() != 0){
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.MATCH_PARENT);
            LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent so that the MATCH_PARENT params built above apply when it
            // is added.
            View baseContentView = lf.inflate(getResourceId(), null, false);
            baseContainerView.addView(baseContentView, params);
        }

        actionBar = getSupportActionBar();
        // Created before initView so that a subclass can show fragments from initView.
        appFragmentManager = new AppFragmentManager(this);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // The field is cleared before running the Runnable, so a Runnable that calls
        // handleOnResume again is kept for the next resume instead of being wiped.
        if (resultAfterPause != null) {
            Runnable result = resultAfterPause;
            resultAfterPause = null;
            result.run();
        }
    }

    /**
     * Keeps an answer that arrived while paused, so that it is handled once the user is back.
     */
    protected void handleOnResume(Runnable result) {
        resultAfterPause = result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Invalidating the options menu makes the toolbar rebuild its menu for the new screen.
     */
    public void setToolbar(String title) {
        actionBar.setTitle(title);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showFragment(FragmentTag pageId, Parcelable params, boolean addToBackStack, boolean animate) {
        // Calls made before onCreate builds the manager are dropped silently; the same holds for
        // the other navigation methods below.
        if (appFragmentManager != null)
            appFragmentManager.showFragment(getMainFragmentContainerId(), pageId, params, addToBackStack, animate);
    }

    /**
     * Does nothing here; no loading indicator is shown by this class.
     */
    @Override
    public void showLoading(boolean visible) {
    }

    @Override
    public void showFragment(int id, FragmentTag pageId, Parcelable params, boolean addToBackStack, boolean animate) {
        if (appFragmentManager != null)
            appFragmentManager.showFragment(id, pageId, params, addToBackStack, animate);
    }

    @Override
    public void clearBackStack() {
        if (appFragmentManager != null)
            appFragmentManager.clearBackStack();
    }

    @Override
    public void clearBackStackUptoFrag(FragmentTag tag) {
        if (appFragmentManager != null)
            appFragmentManager.clearBackStackUptoFrag(tag);
    }

    @Override
    public void hideKeyboard() {
        Utils.makeKeyboardInvisible(this);
    }

    /**
     * Returns true between onPause and the next onResume, and false before the first pause.
     */
    @Override
    public boolean isPaused() {
        return isPaused;
    }
}
