package com.dranonia.carfaxforpolice.login

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.TestBackend
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Forgot password on the sign-in screen against the stand-in. Its dialog holds a text field, which
 * the Compose test rule never sees settle under Robolectric, so the nodes are reached through the
 * screen's and dialogs' semantics directly.
 */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {
    /** The node with this test tag in the Compose content under view, if shown. */
    private fun node(view: View, tag: String): SemanticsNode? {
        if (view is ViewRootForTest) {
            val nodes = ArrayDeque(listOf(view.semanticsOwner.rootSemanticsNode))
            while (nodes.isNotEmpty()) {
                val next = nodes.removeFirst()
                if (next.config.getOrNull(SemanticsProperties.TestTag) == tag) return next
                nodes.addAll(next.children)
            }
        }
        return (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { node((view as ViewGroup).getChildAt(it), tag) }
    }

    private fun click(view: View, tag: String) = node(view, tag)!!.config[SemanticsActions.OnClick].action!!.invoke()

    /** Bounded: the button spinners animate for as long as a request runs. */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 400) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun forgotPasswordSendsTheResetForTheSignInEmail() {
        TestBackend.server()
        val screen = Robolectric.buildActivity(LoginMethodActivity::class.java).setup().get().window.decorView
        node(screen, "email_input")!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("la.officer@agency.test"))
        click(screen, "btn_next")
        waitFor { node(screen, "forgot_password_text") != null }

        click(screen, "forgot_password_text")
        waitFor { ShadowDialog.getLatestDialog() != null }
        val form = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("la.officer@agency.test", node(form, "forgot_password_email_input")!!.config[SemanticsProperties.EditableText].text)
        click(form, "btn_reset_password")
        waitFor { node(ShadowDialog.getLatestDialog().window!!.decorView, "successMessage") != null }

        val message = node(ShadowDialog.getLatestDialog().window!!.decorView, "successMessage")!!
        assertEquals(screen.context.getString(R.string.reset_password_success_dialog, "la.officer@agency.test"),
            message.config[SemanticsProperties.Text].joinToString())
    }
}
