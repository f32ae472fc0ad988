/*
 * Tests DashBoardActivity once TestSession has stored a signed-in user. shown() selects a
 * bottom-navigation tab and returns whatever fragment then sits in R.id.container. The logout and
 * permission tests depend on work that finishes off the main thread, so they poll by sleeping and
 * draining the looper.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.login.LoginMethodActivity;
import com.dranonia.carfaxforpolice.web_views.dex.DeXFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The screen after sign-in: its three tabs and logout from its menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardActivityTest {

    private DashBoardActivity dashboard;

    /**
     * Signing in first stores the token and app user that the dashboard reads when it is built.
     */
    @Before
    public void signedIn() throws Exception {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1");
        dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Selecting the item only queues the fragment change; idling the looper commits it before the
     * container is read.
     */
    private Fragment shown(int tab) {
        dashboard.getBottomNavigationView().setSelectedItemId(tab);
        ShadowLooper.idleMainLooper();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsThreeTabsAndSwitchesBetweenThem() {
        Menu tabs = dashboard.getBottomNavigationView().getMenu();
        assertEquals(3, tabs.size());
        // Before any selection, the container holds the first tab's fragment.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EcrashReportsFragment);
        assertTrue(shown(R.id.action_dranonia_reports) instanceof DranoniaReportFragment);
        assertTrue(shown(R.id.action_dex) instanceof DeXFragment);
        // Returning to the first tab shows that switching works in both directions.
        assertTrue(shown(R.id.action_accident_reports) instanceof EcrashReportsFragment);
    }

    @Test
    public void logoutFromTheMenuReturnsToSignInWithTheSessionCleared() throws Exception {
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.logout_action));
        // Logout finishes asynchronously, so the loop polls every 25 ms up to 200 times (about 5
        // s). If the screen never finishes, the asserts below fail.
        for (int i = 0; i < 200 && !dashboard.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // This is null if nothing was started, which fails the test with a NullPointerException.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginMethodActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertNull(Settings.getInstance().getAuthToken());
        assertNull(Settings.getInstance().getAppUser());
    }

    @Test
    public void openingRefreshesTheStoredPermissions() throws Exception {
        Settings settings = Settings.getInstance();
        // The stored user starts without the dex permission, so a true value afterwards can only
        // come from the refresh.
        settings.setDexPermission(false);
        settings.setAppUser("{\"userId\":1001,\"permissions\":{\"dex\":false}}");
        // A second dashboard is built on the same Settings, and opening it starts the refresh.
        Robolectric.buildActivity(DashBoardActivity.class).setup();
        for (int i = 0; i < 200 && !settings.getDexPermission(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(settings.getDexPermission());
        // The refresh keeps the same user (1001) while it updates the permissions.
        assertTrue(settings.getAppUser().contains("\"userId\":1001"));
    }
}
