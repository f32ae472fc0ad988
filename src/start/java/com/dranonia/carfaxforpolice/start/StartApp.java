/*
 * Runs the app's launcher activity under Robolectric on a 400x700dp xhdpi screen with native
 * graphics. start() first brings up the test backend, then resolves the manifest's launch intent
 * to an activity class and builds it through setup(). It then drains the main looper and walks the
 * window's views. printTexts(View) hands each Compose host to printTexts(SemanticsNode), so both
 * View text and Compose text are printed, in tree order.
 */
package com.dranonia.carfaxforpolice.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.test.core.app.ApplicationProvider;

import com.dranonia.carfaxforpolice.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a device would, with Robolectric as the host: the stand-in backend, then the
 * launcher activity named by the manifest (through PcaApplication). Prints the text shown and
 * writes a screenshot to target/start/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The backend is started before any activity is built, so the app finds Config already
        // pointed at it.
        System.out.println("Stand-in backend: " + TestBackend.server().baseUrl());
        Context context = ApplicationProvider.getApplicationContext();
        // This returns null if the manifest declares no launcher, and the next line then fails
        // with a NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Draining the main looper runs the posted work, so the first screen is laid out before it
        // is read and drawn.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Shown by " + type.getSimpleName() + ":");
        printTexts(root);
        // The bitmap takes the decor view's measured size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/screenshot.png");
        // The path is relative to the working directory, and mkdirs creates target/start if it is
        // missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A Compose host's text lives in its semantics tree, not in child Views, so that tree is
        // printed instead. The host is still walked below as a ViewGroup.
        if (view instanceof ViewRootForTest) {
            printTexts(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode());
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(SemanticsNode node) {
        // getOrNull gives null when a node has no such property, which is how nodes without text
        // are passed over.
        List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        AnnotatedString editable = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getEditableText());
        // An editable field prints as its test tag and contents, and its label text is not
        // printed. For example, an empty field tagged email_input prints "[email_input field: ]".
        if (editable != null) {
            System.out.println("  [" + SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getTestTag())
                    + " field: " + editable + "]");
        } else if (texts != null) {
            for (AnnotatedString text : texts) {
                System.out.println("  " + text);
            }
        }
        // The unmerged tree is walked, so nested nodes print one by one instead of merged into
        // their parent.
        for (SemanticsNode child : node.getChildren()) {
            printTexts(child);
        }
    }
}
