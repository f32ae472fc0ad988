/*
 * Builds the Compose sign-in screen. The activity sets LoginScreen as its content, and LoginScreen
 * reads email, password, loading, SSO and error state from a LoginViewModel and sends each user
 * action back to it as a method call. The form starts with only the email field. Once the view
 * model sets showPasswordField, a password field fades in and takes focus, and the button label
 * switches from continue to sign in. The button and the keyboard Done actions share one
 * submitAction, so every submit path is blocked the same way while a request or SSO hand-off is
 * pending. Error, forgot-password and reset-confirmation dialogs are drawn over the form while
 * their view model state is set, and all helpers take their colours and shape from the activity's
 * companion object.
 */
package com.dranonia.carfaxforpolice.login

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dranonia.carfaxforpolice.R
import kotlinx.coroutines.delay

/**
 * Launcher activity: hosts the Compose sign-in screen. The colours and shape below are read by the
 * composables in this file.
 */
class LoginMethodActivity : ComponentActivity() {
    /**
     * No views or view model wiring are set up here: LoginScreen creates its own view model
     * through its default parameter, using LoginViewModelFactory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything the activity shows comes from this single composable tree.
        setContent { LoginScreen() }
    }

    /**
     * Shared styling read by every field, button and dialog in this file, so changing a value here
     * restyles all of them together.
     */
    companion object {
        val APP_BACKGROUND_COLOR = Color(0xFF10293F)
        /**
         * This 4 dp rounded shape is reused for the text fields, both buttons and the
         * forgot-password dialog, not only for text fields.
         */
        val TEXT_FIELD_SHAPE = RoundedCornerShape(4.dp)
        val TEXT_FIELD_BACKGROUND_COLOR = Color.White
        val TEXT_FIELD_TEXT_COLOR = Color(0xFF212121)
        val BUTTON_BACKGROUND_COLOR = Color(0xFF1565C0)
    }
}

/**
 * Main login screen composable
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel = viewModel(factory = LoginViewModelFactory())
) {
    // The context is handed to continueButtonTapped, forgotPasswordClicked and
    // forgotPasswordSubmitted, which need it for work outside the UI tree.
    val context = LocalContext.current
    // Remembered so the same requester survives recompositions. The effect below calls
    // requestFocus on the instance that PasswordField attaches through its modifier.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    
    // Read state from ViewModel
    val email = viewModel.email
    // These are plain reads taken in each composition. The lambdas built below, including
    // submitAction, capture the values from the composition that created them.
    val password = viewModel.password
    val isLoading = viewModel.isLoading
    val showPasswordField = viewModel.showPasswordField
    val isAwaitingSSO = viewModel.isAwaitingSSO
    val errorMessage = viewModel.errorMessage
    
    // Track previous state to detect actual changes
    val previousShowPasswordField = remember { mutableStateOf(false) }
    
    // Single effect to handle focus - only when showPasswordField actually changes from false to true
    LaunchedEffect(showPasswordField) {
        // The effect restarts whenever showPasswordField changes. Going false to true, the
        // previous value is false, so focus is requested. Going true to false skips the request
        // and only records false. The first composition also runs the effect, so a screen that
        // opens with the password step already active still focuses the field.
        if (showPasswordField && !previousShowPasswordField.value) {
            // Only request focus if we're transitioning from not showing to showing
            delay(100)
            // The short wait lets AnimatedVisibility compose PasswordField, so the requester is
            // attached before focus is asked for. If the key changes during the wait, the
            // coroutine is cancelled and the new run takes over.
            focusRequester.requestFocus()
        }
        // Stored after the check so that the next run compares against the value this run saw.
        previousShowPasswordField.value = showPasswordField
    }
    
    // Continue only when no request is in progress
    val submitAction = {
        if (!isLoading && !isAwaitingSSO) {
            // The guard repeats the button's enabled condition because the keyboard Done actions
            // call submitAction directly and bypass the button's disabled state.
            viewModel.continueButtonTapped(context)
        }
    }
    
    // Background is applied before the Scaffold padding, so the app colour also fills the padded
    // inset area. Only the content is pushed inward.
    Scaffold { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LoginMethodActivity.APP_BACKGROUND_COLOR)
                .padding(paddingValues)
        ) {
            // Vertically centred column. Most helpers end with their own spacer, so the spacing
            // between items lives inside the helpers rather than here.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Logo
                AppLogo()
                
                // Header text
                HeaderText(stringResource(id = R.string.sign_into_account))
                
                // Email input field
                EmailField(
                    email = email,
                    onValueChange = { viewModel.emailChanged(it) },
                    onClear = { viewModel.emailCleared() },
                    onSubmit = submitAction,
                    showPasswordField = showPasswordField
                )
                
                // Password field (only shown when needed)
                AnimatedVisibility(
                    visible = showPasswordField,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // The focus requester is attached only while this content is composed. After
                    // the fade-out finishes, the field leaves composition and the requester is no
                    // longer attached.
                    PasswordField(
                        password = password,
                        onValueChange = { viewModel.passwordChanged(it) },
                        onSubmit = submitAction,
                        focusRequester = focusRequester
                    )
                }
                
                // Only add spacer when password field is visible
                if (showPasswordField) {
                    // PasswordField already ends with a 16 dp spacer. This one adds another 16 dp
                    // while the password step is active, so the gap above the button is 32 dp in
                    // that step and 16 dp (from EmailField) otherwise.
                    Spacer(modifier = Modifier.height(16.dp))
                }
                
                // Button
                LoginButton(
                    onClick = submitAction,
                    enabled = !isLoading && !isAwaitingSSO,
                    isLoading = isLoading,
                    isAwaitingSSO = isAwaitingSSO,
                    showPasswordField = showPasswordField
                )
                
                // Forgot Password text (only when password field is showing)
                if (showPasswordField && !isAwaitingSSO) {
                    // Hidden while waiting for SSO, so a password reset cannot be started during
                    // the hand-off.
                    ForgotPasswordText(
                        onClick = { viewModel.forgotPasswordClicked(context) }
                    )
                }
                
                // Separates the help text below from the button or the forgot-password link.
                Spacer(modifier = Modifier.height(16.dp))
                
                // Contact account manager text
                Text(
                    text = "Please contact your DRANONIA account manager for assistance logging in.",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.LightGray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.caption.copy(
                        lineHeight = MaterialTheme.typography.caption.fontSize * 1.5
                    )
                )
            }
        
            // Error Dialog
            errorMessage?.let { message ->
                AlertDialog(
                    onDismissRequest = { viewModel.errorDialogDismissed() },
                    confirmButton = {
                        TextButton(
                            onClick = { viewModel.errorDialogDismissed() },
                            modifier = Modifier.testTag("btn_ok")
                        ) {
                            // Both the OK button and an outside tap or back press call
                            // errorDialogDismissed. The dialog stays until the view model clears
                            // errorMessage.
                            Text(
                                text = stringResource(id = R.string.ok),
                                color = Color.White
                            )
                        }
                    },
                    title = {},
                    text = {
                        Text(
                            text = message,
                            modifier = Modifier
                                .testTag("errorMessage"),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.body1
                        )
                    },
                    shape = RoundedCornerShape(4.dp),
                    backgroundColor = LoginMethodActivity.APP_BACKGROUND_COLOR
                )
            }
            
            // Forgot Password Dialog
            if (viewModel.showForgotPasswordDialog) {
                // The dialog takes the current email only as its starting value; edits made inside
                // it go to the view model only when submitted. The context is captured here for
                // forgotPasswordSubmitted.
                ForgotPasswordDialog(
                    initialEmail = viewModel.email,
                    isLoading = viewModel.isForgotPasswordLoading,
                    onDismiss = { viewModel.forgotPasswordDialogDismissed() },
                    onSubmit = { email -> viewModel.forgotPasswordSubmitted(email, context) }
                )
            }
            
            // Forgot Password Success Dialog
            if (viewModel.showForgotPasswordSuccessDialog) {
                // The body uses errorMessage when one is set, so a failed reset can be reported in
                // this dialog. Otherwise it shows the confirmation the view model formatted.
                AlertDialog(
                    onDismissRequest = { viewModel.forgotPasswordSuccessDismissed() },
                    confirmButton = {
                        TextButton(
                            onClick = { viewModel.forgotPasswordSuccessDismissed() },
                            modifier = Modifier.testTag("btn_ok_success")
                        ) {
                            // As with the error dialog, both the OK button and dismissal call
                            // forgotPasswordSuccessDismissed, which decides when the dialog
                            // closes.
                            Text(
                                text = stringResource(id = R.string.ok),
                                color = Color.White
                            )
                        }
                    },
                    title = {},
                    text = {
                        val message = if (viewModel.errorMessage != null)
                            viewModel.errorMessage ?: ""
                        else
                            viewModel.forgotPasswordSuccessMessage ?: "A password reset email has been sent to your inbox."
                            
                        Text(
                            text = message,
                            modifier = Modifier
                                .testTag("successMessage"),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.body1
                        )
                    },
                    shape = RoundedCornerShape(4.dp),
                    backgroundColor = LoginMethodActivity.APP_BACKGROUND_COLOR
                )
            }
        }
    }
}

/**
 * Logo component
 */
@Composable
private fun AppLogo() {
    // The box is a fixed 200 dp high and full width. ContentScale.Fit scales the drawable to fit
    // inside it while keeping its aspect ratio, so on a narrow screen it may not reach the full
    // height.
    Image(
        painter = painterResource(id = R.drawable.logo_transparent_png),
        contentDescription = "Logo",
        modifier = Modifier
            .height(200.dp)
            .fillMaxWidth()
            .testTag("app_logo"),
        contentScale = ContentScale.Fit
    )
    
    // The logo carries its own trailing gap, so callers place the next item directly after it.
    Spacer(modifier = Modifier.height(16.dp))
}

/**
 * Header text component
 */
@Composable
private fun HeaderText(text: String) {
    // Centred white title in the theme's h6 style. The caller supplies the text from string
    // resources.
    Text(
        text = text,
        modifier = Modifier
            .testTag("header_text"),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.h6
    )
    
    Spacer(modifier = Modifier.height(16.dp))
}

/**
 * Email input field component
 */
@Composable
private fun EmailField(
    email: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    onSubmit: () -> Unit,
    showPasswordField: Boolean
) {
    // The modifier chain clips and then paints a white background, and the same white is passed as
    // the field colour with transparent indicator lines, so the field shows as a plain rounded
    // white box. While the password field is visible the keyboard offers Next instead of Done, so
    // this field's onDone submit fires only in the email-only step.
    TextField(
        value = email,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(LoginMethodActivity.TEXT_FIELD_SHAPE)
            .background(LoginMethodActivity.TEXT_FIELD_BACKGROUND_COLOR)
            .testTag("email_input"),
        textStyle = TextStyle(color = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR),
        placeholder = {},
        trailingIcon = {
            if (email.isNotEmpty()) {
                // The clear button appears only when there is text, so an empty field shows no
                // trailing icon.
                IconButton(onClick = onClear) {}
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = if (showPasswordField) ImeAction.Next else ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { onSubmit() },
            onNext = {}
        ),
        singleLine = true,
        colors = TextFieldDefaults.textFieldColors(
            textColor = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR,
            backgroundColor = LoginMethodActivity.TEXT_FIELD_BACKGROUND_COLOR,
            cursorColor = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
    
    // Trailing 16 dp gap, which counts toward the spacing above the password field or the button.
    Spacer(modifier = Modifier.height(16.dp))
}

/**
 * Password input field component
 */
@Composable
internal fun PasswordField(
    password: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    focusRequester: FocusRequester
) {
    // The focusRequester modifier ties this field to the requester in LoginScreen.
    // PasswordVisualTransformation masks only what is drawn; onValueChange still receives the
    // plain characters that go to passwordChanged.
    TextField(
        value = password,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(LoginMethodActivity.TEXT_FIELD_SHAPE)
            .background(LoginMethodActivity.TEXT_FIELD_BACKGROUND_COLOR)
            .testTag("password_field")
            .focusRequester(focusRequester),
        textStyle = TextStyle(color = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR),
        placeholder = {},
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { onSubmit() }
        ),
        singleLine = true,
        colors = TextFieldDefaults.textFieldColors(
            textColor = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR,
            backgroundColor = LoginMethodActivity.TEXT_FIELD_BACKGROUND_COLOR,
            cursorColor = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
    
    // Trailing gap. Together with the extra spacer in LoginScreen, it gives 32 dp before the
    // button.
    Spacer(modifier = Modifier.height(16.dp))
}

/**
 * Login button component
 */
@Composable
private fun LoginButton(
    onClick: () -> Unit,
    enabled: Boolean,
    isLoading: Boolean,
    isAwaitingSSO: Boolean,
    showPasswordField: Boolean
) {
    // When enabled is false the Button ignores taps and uses the disabled colours. It reuses the
    // text field shape so its corners match the inputs above it.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("btn_next"),
        enabled = enabled,
        shape = LoginMethodActivity.TEXT_FIELD_SHAPE,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = LoginMethodActivity.BUTTON_BACKGROUND_COLOR
        )
    ) {
        // The spinner shows for both a normal request and an SSO hand-off; only the label below
        // tells the two apart.
        if (isLoading || isAwaitingSSO) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            
            // Keeps the label from touching the 24 dp spinner.
            Spacer(modifier = Modifier.width(8.dp))
            
            // SSO waiting takes priority in the label. If both flags are true, the SSO text is
            // shown.
            Text(
                text = if (isAwaitingSSO)
                    stringResource(id = R.string.opening_sso_provider)
                else
                    stringResource(id = R.string.loading),
                color = Color.White
            )
        } else {
            // The idle label follows the step: continue while only the email is asked for, sign in
            // once the password field is shown.
            Text(
                text = if (showPasswordField)
                    stringResource(id = R.string.sign_in)
                else
                    stringResource(id = R.string.continue_button),
                color = Color.White,
                style = MaterialTheme.typography.button
            )
        }
    }
}

/**
 * Forgot Password text component
 */
@Composable
private fun ForgotPasswordText(onClick: () -> Unit) {
    // The spacer sits inside this helper so the 8 dp gap exists only when the link itself is
    // shown.
    Spacer(modifier = Modifier.height(8.dp))
    
    // clickable comes before padding in the chain, so the 8 dp padding is part of the tappable
    // area and the target is larger than the text.
    Text(
        text = stringResource(id = R.string.forgot_password),
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(8.dp)
            .testTag("forgot_password_text"),
        color = Color.White,
        style = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Bold)
    )
}

/**
 * Forgot Password Dialog component
 */
@Composable
fun ForgotPasswordDialog(
    initialEmail: String,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // remember has no key, so initialEmail is read only when the dialog first enters composition.
    // Changes made here stay local until submit, and reopening the dialog starts again from the
    // view model's current email.
    var email by remember { mutableStateOf(initialEmail) }
    
    // Outside taps, back presses and Cancel all go to onDismiss. The confirm button passes the
    // locally edited email to onSubmit, not the screen's email.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSubmit(email) },
                modifier = Modifier.testTag("btn_reset_password"),
                enabled = !isLoading,
                shape = LoginMethodActivity.TEXT_FIELD_SHAPE,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = LoginMethodActivity.BUTTON_BACKGROUND_COLOR
                )
            ) {
                // While the reset request runs, the button is disabled and shows a spinner in
                // place of its label.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    
                    // Gap between the 24 dp spinner and the label, matching the main button.
                    Spacer(modifier = Modifier.width(8.dp))
                    
                    Text(
                        text = "Loading",
                        color = Color.White
                    )
                } else {
                    // Idle label of the confirm button.
                    Text(
                        text = "Reset Password",
                        color = Color.White,
                        style = MaterialTheme.typography.button
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("btn_reset_password_cancel")
            ) {
                // Cancel has no extra handling beyond calling onDismiss.
                Text(
                    text = "Cancel",
                    color = Color.White,
                    style = MaterialTheme.typography.button
                )
            }
        },
        title = {},
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Bound to the dialog's local email state. The Done action checks isLoading itself
                // because keyboard actions do not respect the confirm button's enabled flag.
                TextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(LoginMethodActivity.TEXT_FIELD_SHAPE)
                        .background(LoginMethodActivity.TEXT_FIELD_BACKGROUND_COLOR)
                        .testTag("forgot_password_email_input"),
                    textStyle = TextStyle(color = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR),
                    label = {},
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { if (!isLoading) onSubmit(email) }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR,
                        backgroundColor = LoginMethodActivity.TEXT_FIELD_BACKGROUND_COLOR,
                        cursorColor = LoginMethodActivity.TEXT_FIELD_TEXT_COLOR,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }
        },
        shape = LoginMethodActivity.TEXT_FIELD_SHAPE,
        backgroundColor = LoginMethodActivity.APP_BACKGROUND_COLOR
    )
}
