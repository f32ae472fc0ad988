/*
 * A non-cancellable, indeterminate spinner on the Holo light theme with a transparent window
 * background, showing the given message until code dismisses it.
 */
package com.dranonia.carfaxforpolice;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class ProgressMessageDialog extends ProgressDialog {
    public ProgressMessageDialog(Context context, String messageText){
        super(context, THEME_HOLO_LIGHT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setProgressStyle(STYLE_SPINNER);
        this.setMessage(messageText);
        this.setCancelable(false);
        this.setIndeterminate(true);
    }
}
