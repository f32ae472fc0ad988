package com.dranonia.carfaxforpolice;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

public class ProgressMessageDialog extends ProgressDialog {
    public ProgressMessageDialog(Context context, String messageText){
        super(context, 3);
        // Transparent window background. Because it is not cancelable, only dismiss() closes it.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setProgressStyle(0);
        this.setMessage(messageText);
        this.setCancelable(false);
        this.setIndeterminate(true);
    }
}
