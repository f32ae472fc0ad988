/*
 * Hosts the signed-in tabs: each bottom navigation selection replaces the fragment in
 * R.id.container. Every creation re-requests the user's permissions and overlays them on the
 * stored user, and the logout menu item ends on a fresh sign-in task. A back press reaches the
 * shown fragment first when it implements OnBackPressedInterceptor, and isPaused follows onResume
 * and onPause for PausableActivity callers.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.PausableActivity;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.UserUtils;
import com.dranonia.carfaxforpolice.login.LoginMethodActivity;
import com.dranonia.carfaxforpolice.logout.LogoutManager;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.utils.new_relic.CfpNewRelic;
import com.dranonia.carfaxforpolice.web_views.dex.DeXFragment;
import com.dranonia.carfaxforpolice.web_views.interfaces.OnBackPressedInterceptor;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Collections;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Main screen after sign-in: a bottom navigation with the accident reports, the vehicle history
 * and the driver exchange tabs.
 */
public class DashBoardActivity extends AppCompatActivity implements PausableActivity {

    private BottomNavigationView bottomNavigationView;
    private boolean isPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Returning true lets the navigation view mark the tapped item as selected.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // After a re-creation the fragment manager restores the tab that was shown.
        if (savedInstanceState == null) {
            // On a first creation, shows the fragment for whichever item the view has selected by
            // default.
            showTab(bottomNavigationView.getSelectedItemId());
        }

        refreshUserPermissions();
    }

    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    /**
     * Any item id besides the two checked here, including the view's default selection, shows
     * EcrashReportsFragment.
     */
    private void showTab(int itemId) {
        Fragment fragment;
        if (itemId == R.id.action_dranonia_reports) {
            fragment = DranoniaReportFragment.newInstance();
        } else if (itemId == R.id.action_dex) {
            fragment = new DeXFragment();
        } else {
            fragment = EcrashReportsFragment.newInstance();
        }
        // Replacing without a back stack entry means back never steps between tabs; it leaves the
        // activity unless the tab intercepts it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Overlays the user's current permissions on the stored app user.
     */
    private void refreshUserPermissions() {
        API.getCsiService().getUserPermissions().enqueue(new ErrorHandlingCallback<ResponseBody>(this, null) {
            @Override
            public void success(Response<ResponseBody> response) {
                // A missing body or an unparsable reply throws here, is reported with its message,
                // and leaves the stored user unchanged.
                try {
                    Settings.getInstance().updateAppUserWithPermissions(
                            new UserUtils().getUpdatedAppUser(response.body().string()));
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so the map never
                    // holds a null value.
                    CfpNewRelic.INSTANCE.recordUpdatedAppUserError(
                            Collections.singletonMap("Exception", String.valueOf(e.getMessage())));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout_action) {
            new LogoutManager(this, API.getCsiService(), () -> {
                Intent intent = new Intent(this, LoginMethodActivity.class);
                // Clearing the task removes this dashboard too, so back from sign-in cannot return
                // to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }).performCompleteLogout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only an interceptor that returns true consumes the press; otherwise the default handling
        // runs.
        if (current instanceof OnBackPressedInterceptor && ((OnBackPressedInterceptor) current).interceptedOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }
}
