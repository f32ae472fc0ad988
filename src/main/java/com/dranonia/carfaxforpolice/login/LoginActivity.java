/*
 * Runs the sign-in screen. The login button stays disabled until both fields hold text. A tap
 * checks the network, then sends the credentials through the service while a progress dialog
 * shows. The response is routed three ways: an account-migration alert; the dashboard, after the
 * token, permissions and user JSON are stored in Settings, when terms were already accepted; or
 * the terms screen, with those values passed as extras. The isPaused flag, set in onResume and
 * onPause, lets the asynchronous callbacks skip dialogs and navigation while the screen is not in
 * the foreground.
 */
package com.dranonia.carfaxforpolice.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.AlertDialogFragment;
import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.PausableActivity;
import com.dranonia.carfaxforpolice.ProgressMessageDialog;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil;
import com.dranonia.carfaxforpolice.login.loginUser.LoginUser;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.network.CrashdocsService;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class LoginActivity extends Activity implements PausableActivity {

    /**
     * Assigned in onCreate from API, so doLogin must not run before onCreate has finished.
     */
    public CrashdocsService service;
    EditText usernameEditText;
    EditText passwordEditText;
    /**
     * True from onPause until the next onResume. Callbacks read it through isPaused() to decide
     * whether they may show dialogs or start activities.
     */
    private boolean isPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LOGD("Creating", "Login Activity");
        // Pans the window so the focused field stays visible above the soft keyboard, instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        service = API.getCrashdocsService();

        // One shared watcher on both fields, so an edit to either one re-evaluates the button
        // state.
        usernameEditText.addTextChangedListener(mTextWatcher);
        passwordEditText.addTextChangedListener(mTextWatcher);

        TextView forgotPassword = findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener((view) -> new ForgotPasswordDialogFragment()
                .show(getFragmentManager(), getResources().getString(R.string.forgot_password)));

        // Sets the initial button state, because the watcher only fires on later edits; with both
        // fields empty the button starts disabled.
        checkFieldsForEmptyValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The settings item is consumed with no action; every other item goes to the default
            // handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing but show the no-internet dialog when the network is unavailable, so no request
     * is made and no progress dialog appears.
     */
    public void doLogin(View view) {
        if (!Utils.isNetworkAvailable(this)) {
            NoInternetDialog.getDialog().showDialog(this, false);
            return;
        }

        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();


        // Dismissed first in both success and failure, so it never outlives the request.
        final ProgressMessageDialog progressDialog = new ProgressMessageDialog(
                this, "Logging in....");

        progressDialog.show();
        service.login(username, password, new ErrorHandlingCallback<LoginUser>(this) {

            DialogFragment alert;

            @Override
            public void success(LoginUser user, Response response) {
                progressDialog.dismiss();
                // An account needing migration clears both fields and stores nothing, so no token
                // is kept.
                if (user.getOktaMigrationNeeded()) {
                    usernameEditText.setText("");
                    passwordEditText.setText("");
                    if (!LoginActivity.this.isPaused()) {
                        alert = AlertDialogFragment.newInstance("Login Failed", "Security update - check your email to activate new account.");
                        alert.show(getFragmentManager(), "errorDialog");
                    }
                } else {
                    // The token is read out and then nulled on the user object, so the Gson
                    // fallback below serializes the user without it, since Gson skips null fields
                    // by default.
                    String authToken = user.getAuthToken();
                    user.setAuthToken(null);
                    if (user.getCountryCode() != null) {
                        Settings.getInstance().setCountryCode(user.getCountryCode());
                    }
                    String authUser = "";
                    // Prefers the raw response body with only the authToken key removed, which
                    // keeps every field the server sent. A body that is not a TypedByteArray
                    // throws and falls back to Gson. A body that fails JSON parsing makes the
                    // helper return "" rather than throw.
                    try {
                        authUser = getAppUserWithoutToken(new String(((TypedByteArray) response.getBody()).getBytes()));
                    } catch (Exception e) {
                        authUser = new Gson().toJson(user);
                    }
                    // Only this branch persists the session: the token goes to API and Settings,
                    // followed by agency state, permissions, the user JSON and the send-to-state
                    // start time.
                    if (Settings.getInstance().getAcceptedTerms()) {
                        API.setToken(authToken);
                        Settings.getInstance().setAuthToken(authToken);
                        Settings.getInstance().setAgencyState(user.getState());
                        // With no permissions object, the previously stored permission values are
                        // left untouched.
                        if (user.getPermissions() != null) {
                            Settings.getInstance().setEcrashUserPermission(user.getPermissions().getEcrash());
                            Settings.getInstance().setStsPermission(user.getPermissions().getSendToState());
                            Settings.getInstance().setDexPermission(user.getPermissions().getDex());
                        }
                        Settings.getInstance().setAppUser(authUser);
                        if (user.getAgency() != null) {
                            if (user.getAgency().getSendToState() != null)
                                Settings.getInstance().setStsValidFrom(user.getAgency().getSendToState().getValidFrom());
                        }
                        // When paused, the session is still saved but the screen stays put.
                        // Otherwise finish() removes login from the back stack.
                        if (!LoginActivity.this.isPaused()) {
                            Intent intent = new Intent(LoginActivity.this,
                                    DashBoardActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Nothing is persisted here. The token and user values travel only as
                        // intent extras, and this activity is not finished, so it stays beneath
                        // the terms screen.
                        passwordEditText.setText("");
                        if (!LoginActivity.this.isPaused()) {
                            Intent intent = new Intent(LoginActivity.this,
                                    TermsActivity.class)
                                    .putExtra("token", authToken)
                                    .putExtra("state", user.getState())
                                    .putExtra("appUser", authUser);
                            if (user.getPermissions() != null) {
                                intent.putExtra("eCrashPermission", user.getPermissions().getEcrash())
                                        .putExtra("stsPermission", user.getPermissions().getSendToState())
                                        .putExtra("dexPermission", user.getPermissions().getDex());
                            }
                            if (user.getAgency() != null && user.getAgency().getSendToState() != null) {
                                intent.putExtra("stsValidFrom", user.getAgency().getSendToState().getValidFrom());
                            }
                            startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                // Only an HTTP 401 is treated as bad credentials and clears the password. Network,
                // conversion and other HTTP errors go to ErrorHandlingCallback's own handling.
                if(error.getKind() == RetrofitError.Kind.HTTP && error.getResponse().getStatus() == 401) {
                    passwordEditText.setText("");
                    if (!LoginActivity.this.isPaused()) {
                        alert = AlertDialogFragment.newInstance("Login Failed", "Invalid Username/Password or User account is locked");
                        alert.show(getFragmentManager(), "errorDialog");
                    }
                } else
                    super.failure(error);
            }

        });
    }

    //check empty values on EditText and disable or enable the Button accordingly
    void checkFieldsForEmptyValues() {
        Button b = findViewById(R.id.login_button);

        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Only truly empty text disables the button; a single space in each field enables it.
        if (username.equals("") || password.equals("")) {
            b.setEnabled(false);

        } else {
            b.setEnabled(true);
        }
    }

    /**
     * Created with the activity instance, before onCreate runs, so it exists when the listeners
     * are attached. Only afterTextChanged does any work.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //check Fields
            checkFieldsForEmptyValues();
        }
    };

    //Back sends the app to the background instead of leaving the login screen
    @Override
    public void onBackPressed() {
        // Moves the whole task to the background without finishing this activity, so returning to
        // the app shows the login screen again.
        this.moveTaskToBack(true);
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

    /**
     * Parses the JSON, drops the authToken key (a no-op when it is absent) and re-serializes. For
     * example, {"authToken":"x","role":"r"} becomes {"role":"r"}. Any parse error returns "".
     */
    private String getAppUserWithoutToken(String userJson) {
        try {
            JSONObject jsonObj = new JSONObject(userJson);
            jsonObj.remove("authToken");
            return jsonObj.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
