/*
 * Holds the login screen's Compose state and runs sign-in as a chain of asynchronous server calls.
 * Continue first validates the email, then asks the server whether it is an SSO email or, once the
 * password field is shown, posts the email and password. The SSO path may first fetch Auth0 client
 * data into Settings, then runs the Auth0 login and exchanges its access token with the server.
 * Both paths end in processLoginResponse, which stores the user, opens the next screen and
 * finishes the current one. The same state also drives the forgot-password dialogs.
 */
package com.dranonia.carfaxforpolice.login

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.result.Credentials
import com.dranonia.carfaxforpolice.Auth0ClientData
import com.dranonia.carfaxforpolice.ErrorHandlingCallback
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.RetrofitError
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.model.SsoResponse
import com.dranonia.carfaxforpolice.network.API
import com.dranonia.carfaxforpolice.network.CsiService
import com.dranonia.carfaxforpolice.utils.Utils
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The Auth0 provider starts null and is built in initiateSsoLogin from the client id and domain
 * kept in Settings; a provider passed in here is kept unless it is a DefaultAuth0LoginProvider
 * with a different connection name.
 */
class LoginViewModel(
    private val service: CsiService? = API.getCsiService(),
    private var auth0LoginProvider: Auth0LoginProvider? = null,
) : ViewModel() {
    /**
     * Every field is backed by mutableStateOf, so writes made from network callbacks recompose the
     * screen that reads them.
     */
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    /**
     * While false, continue only checks SSO status; once true, continue posts the email and
     * password instead.
     */
    var showPasswordField by mutableStateOf(false)
    /**
     * True while a server call from the SSO check, token exchange or credential login is pending;
     * each of their callbacks sets it back to false.
     */
    var isLoading by mutableStateOf(false)
    /**
     * True only while the Auth0 login started in initiateSsoLogin is in progress.
     */
    var isAwaitingSSO by mutableStateOf(false)
    /**
     * Each failure branch in this class writes a message here.
     */
    var errorMessage by mutableStateOf<String?>(null)
    var showForgotPasswordDialog by mutableStateOf(false)
    var isForgotPasswordLoading by mutableStateOf(false)
    var showForgotPasswordSuccessDialog by mutableStateOf(false)
    var forgotPasswordSuccessMessage by mutableStateOf<String?>(null)

    /**
     * Callbacks and startActivity need a ComponentActivity; any other context sets
     * auth_settings_failed and yields null, and every caller then returns without going further.
     */
    private fun getActivityFrom(context: Context): ComponentActivity? {
        val activity = context as? ComponentActivity
        if (activity == null) {
            errorMessage = context.getString(R.string.auth_settings_failed)
        }
        return activity
    }

    /**
     * appUserString is the raw JSON body from either login call; isSso is true only for the
     * token-exchange path.
     */
    private fun processLoginResponse(
        context: Context,
        appUserString: String,
        isSso: Boolean,
    ) {
        val user = LoginService.parseLoginUser(appUserString)
        // An SSO user whose role was never set gets a notice instead of being logged in.
        if (isSso && user.roleLastChangedAt == null) {
            errorMessage = context.getString(R.string.set_up_role_notification)
            return
        }
        // A user flagged for migration is not logged in; both fields are cleared so the form
        // starts over.
        if (user.oktaMigrationNeeded) {
            email = ""
            password = ""
            errorMessage = context.getString(R.string.security_update)
            return
        }
        // The token is taken out and nulled on the user before settings are saved, so the stored
        // user carries no token; the token itself is handed to updateSettings and getNextIntent
        // separately.
        val authToken = user.authToken
        user.authToken = null
        val appUserWithoutToken = LoginService.getAppUserWithoutToken(appUserString)
        LoginService.updateSettings(user, appUserWithoutToken, authToken)
        // The activity check comes after the settings are saved, so a non-activity context still
        // leaves the user stored but opens no screen.
        val activity = getActivityFrom(context) ?: return
        activity.startActivity(
            LoginService.getNextIntent(activity, user, authToken, appUserWithoutToken),
        )
        // Finishing removes the login screen, so going back from the next screen does not return
        // here.
        activity.finish()
    }

    internal fun continueButtonTapped(context: Context) {
        if (email.isBlank()) {
            errorMessage = context.getString(R.string.please_enter_email)
            return
        }
        if (showPasswordField) {
            if (password.isBlank()) {
                errorMessage = context.getString(R.string.please_enter_password)
                return
            }
            loginWithCredentials(email, password, context)
        } else {
            checkSsoStatus(context, email)
        }
    }

    private fun checkSsoStatus(
        context: Context,
        email: String,
    ) {
        // The no-network check runs before the activity check and before the spinner is shown.
        if (!Utils.isNetworkAvailable(context)) {
            errorMessage = context.getString(R.string.no_internet)
            return
        }
        val activity = getActivityFrom(context) ?: return
        isLoading = true
        service?.isEmailSso(email)?.enqueue(
            object : ErrorHandlingCallback<SsoResponse>(activity) {
                override fun success(response: Response<SsoResponse>?) {
                    isLoading = false
                    // Only a 200 with a non-blank connectionName counts as SSO; a success with any
                    // other code, or with a blank name, shows the password field.
                    val isSso = response != null && response.code() == 200
                    val connectionName = response?.body()?.connectionName
                    if (isSso && !connectionName.isNullOrBlank()) {
                        val settings = Settings.getInstance()
                        // Client id and domain already in Settings are reused; otherwise they are
                        // fetched, saved into Settings and then used, so later SSO logins skip the
                        // fetch.
                        if (settings.hasAuth0ClientConfiguration()) {
                            initiateSsoLogin(context, settings, connectionName)
                        } else {
                            service.getAuth0ClientData().enqueue(
                                object : ErrorHandlingCallback<Auth0ClientData>(activity) {
                                    override fun success(response: Response<Auth0ClientData>?) {
                                        // A response with no body is treated like a failed fetch.
                                        val data = response?.body()
                                        if (data != null) {
                                            settings.auth0ClientId = data.clientId
                                            settings.auth0Domain = data.domain
                                            initiateSsoLogin(context, settings, connectionName)
                                        } else {
                                            errorMessage =
                                                context.getString(R.string.auth_settings_failed)
                                        }
                                    }

                                    override fun failure(
                                        error: RetrofitError<Auth0ClientData>,
                                    ) {
                                        errorMessage =
                                            context.getString(R.string.auth_settings_failed)
                                    }
                                },
                            )
                        }
                    } else {
                        showPasswordField = true
                    }
                }

                // Example: HTTP 404 means the email is not SSO and shows the password field, 401
                // reports a locked account, 400 an invalid email; network errors and other codes
                // go to the base handler.
                override fun failure(error: RetrofitError<SsoResponse>) {
                    isLoading = false
                    val code = error.response?.code()
                    if (error.kind == RetrofitError.Kind.HTTP && code == 404) {
                        showPasswordField = true
                    } else if (error.kind == RetrofitError.Kind.HTTP && code == 401) {
                        errorMessage = context.getString(R.string.account_locked)
                    } else if (error.kind == RetrofitError.Kind.HTTP && code == 400) {
                        errorMessage = context.getString(R.string.invalid_email)
                    } else {
                        super.failure(error)
                    }
                }
            },
        )
    }

    private fun initiateSsoLogin(
        context: Context,
        settings: Settings,
        connectionName: String,
    ) {
        val activity = getActivityFrom(context) ?: return
        // The provider is built on the first SSO login and built again when the email's connection
        // name differs from the one it was built with; a supplied provider is kept.
        val builtProvider = auth0LoginProvider as? DefaultAuth0LoginProvider
        // && binds tighter than ||, so a new provider is built when none exists, or when the built
        // one was made for another connection name.
        if (auth0LoginProvider == null || builtProvider != null && builtProvider.connectionName != connectionName) {
            auth0LoginProvider =
                DefaultAuth0LoginProvider(
                    Auth0(settings.auth0ClientId, settings.auth0Domain),
                    settings.auth0Domain,
                    connectionName,
                )
        }
        // Set before startLogin so the screen shows the wait while the Auth0 login is running.
        isAwaitingSSO = true
        auth0LoginProvider?.startLogin(
            activity,
            object : com.auth0.android.callback.Callback<Credentials, AuthenticationException> {
                override fun onSuccess(result: Credentials) {
                    isAwaitingSSO = false
                    val accessToken = result.accessToken
                    // An empty access token is reported as an error rather than sent to the
                    // server.
                    if (accessToken.isEmpty()) {
                        errorMessage =
                            context.getString(R.string.sso_login_failed_token_missing)
                    } else {
                        exchangeAccessToken(context, accessToken)
                    }
                }

                override fun onFailure(error: AuthenticationException) {
                    isAwaitingSSO = false
                    errorMessage =
                        context.getString(R.string.sso_login_failed_format) + error.message
                }
            },
        ) ?: run {
            isAwaitingSSO = false
            errorMessage = context.getString(R.string.auth_settings_failed)
        }
    }

    /**
     * Trades the Auth0 access token for the app user; its body goes through processLoginResponse
     * with isSso set to true.
     */
    private fun exchangeAccessToken(
        context: Context,
        accessToken: String,
    ) {
        val activity = getActivityFrom(context) ?: return
        isLoading = true
        service
            ?.accessTokenExchange(accessToken)
            ?.enqueue(
                object : ErrorHandlingCallback<ResponseBody>(activity) {
                    override fun success(response: Response<ResponseBody>?) {
                        isLoading = false
                        try {
                            // Reading the body or processing it can throw; any exception, like a
                            // null body, ends in try_again_later.
                            val body = response?.body()?.string()
                            if (body != null) {
                                processLoginResponse(context, body, true)
                            } else {
                                errorMessage = context.getString(R.string.try_again_later)
                            }
                        } catch (_: Exception) {
                            errorMessage = context.getString(R.string.try_again_later)
                        }
                    }

                    override fun failure(error: RetrofitError<ResponseBody>) {
                        isLoading = false
                        // A 401 means the token was refused or the account is locked; every other
                        // failure, network ones included, shows try_again_later instead of the
                        // base handler's message.
                        if (error.kind == RetrofitError.Kind.HTTP && error.response?.code() == 401) {
                            errorMessage =
                                context.getString(R.string.invalid_token_or_locked)
                        } else {
                            errorMessage = context.getString(R.string.try_again_later)
                        }
                    }
                },
            )
    }

    private fun loginWithCredentials(
        email: String,
        password: String,
        context: Context,
    ) {
        val activity = getActivityFrom(context) ?: return
        isLoading = true
        service
            ?.login(email, password)
            ?.enqueue(
                object : ErrorHandlingCallback<ResponseBody>(activity) {
                    override fun success(response: Response<ResponseBody>?) {
                        isLoading = false
                        try {
                            val body = response?.body()?.string()
                            if (body != null) {
                                processLoginResponse(context, body, false)
                            } else {
                                // Throwing sends a missing body into the same catch as a parsing
                                // failure, giving one error message for both.
                                throw Exception("Empty response")
                            }
                        } catch (_: Exception) {
                            errorMessage = context.getString(R.string.try_again_later)
                        }
                    }

                    override fun failure(error: RetrofitError<ResponseBody>) {
                        isLoading = false
                        if (error.kind == RetrofitError.Kind.HTTP && error.response?.code() == 401) {
                            // Only the password is cleared on a 401, so the user can retype it
                            // without reentering the email.
                            this@LoginViewModel.password = ""
                            errorMessage = context.getString(R.string.invalid_credentials)
                        } else {
                            // Errors other than a 401 use ErrorHandlingCallback's own handling.
                            super.failure(error)
                        }
                    }
                },
            )
    }

    // LoginScreen callbacks; their bodies are the small action classes beside this one.
    fun emailChanged(value: String) = LoginScreenEmailChange(this)(value)

    fun emailCleared() = LoginScreenEmailCleared(this)()

    fun passwordChanged(value: String) = PasswordChange(this)(value)

    fun errorDialogDismissed() = ClearErrorMessageAction(this)()

    fun forgotPasswordClicked(context: Context) = ForgotPasswordClick(this, context)()

    fun forgotPasswordDialogDismissed() = DismissForgotPasswordDialog(this)()

    fun forgotPasswordSubmitted(email: String, context: Context) = SubmitForgotPasswordAction(this, context)(email)

    fun forgotPasswordSuccessDismissed() = DismissForgotPasswordSuccessDialog(this)()

    /**
     * Only opens the dialog; the request is sent by submitForgotPassword.
     */
    fun forgotPassword(context: Context) {
        showForgotPasswordDialog = true
    }

    fun submitForgotPassword(
        context: Context,
        email: String,
    ) {
        // Without a network the error is shown and the dialog's loading flag is never set.
        if (!Utils.isNetworkAvailable(context)) {
            errorMessage = context.getString(R.string.no_internet)
            return
        }
        isForgotPasswordLoading = true
        service?.resetPassword(email)?.let { call ->
            val activity = getActivityFrom(context)
            call.enqueue(
                object : ErrorHandlingCallback<Any>(activity) {
                    override fun success(response: Response<Any>?) {
                        isForgotPasswordLoading = false
                        showForgotPasswordDialog = false
                        // The success text is formatted with the submitted email, and the request
                        // dialog is closed before the success dialog opens.
                        forgotPasswordSuccessMessage =
                            context.getString(R.string.reset_password_success_dialog, email)
                        showForgotPasswordSuccessDialog = true
                    }

                    override fun failure(error: RetrofitError<Any>) {
                        isForgotPasswordLoading = false
                        // Only the loading flag is reset; the request dialog stays open and the
                        // base handler reports the error.
                        super.failure(error)
                    }
                },
            )
        }
    }
}
