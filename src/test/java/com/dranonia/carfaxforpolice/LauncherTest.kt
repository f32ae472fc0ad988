/*
 * Checks that the activity named as launcher in the manifest opens on the sign-in screen. It
 * launches the launch intent through ActivityScenario and asserts that the title, the node tagged
 * email_input and the continue button are displayed.
 */
package com.dranonia.carfaxforpolice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * An empty compose rule is used because the test launches the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherFromTheManifestShowsTheSignInScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The !! fails the test at once if the manifest names no launcher.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // use closes the scenario and so destroys the activity after the asserts.
        ActivityScenario.launch<android.app.Activity>(launcher).use {
            compose.onNodeWithText(context.getString(R.string.sign_into_account)).assertIsDisplayed()
            compose.onNodeWithTag("email_input").assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.continue_button)).assertIsDisplayed()
        }
    }
}
